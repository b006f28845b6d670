/*
 * Candidate holds one suggestion: its name and description, the match text, segments and the
 * positions it matched at. Two comparators sort lists of candidates. RANK_ORDER sorts by first
 * matched index and then by text length, while TEXT_ORDER sorts by key. Both read fields that only
 * setContent or direct assignment fill, and both treat any failure while reading them as a tie.
 */
package com.obvetro.loc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Candidate implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public String name;
    public String description;
    public StringBuffer text;
    public List<Segment> segments;
    public List<Integer> indexes;
    public int kind;
    public String alias;

    /**
     * Integer kind codes stored in the kind field. The three match names are aliases: NAME_MATCH
     * equals TYPE_TWO, PINYIN_MATCH equals TYPE_THREE and CODE_MATCH equals TYPE_FOUR.
     */
    public static final class Kind {
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int NAME_MATCH = TYPE_TWO;
        public static final int PINYIN_MATCH = TYPE_THREE;
        public static final int CODE_MATCH = TYPE_FOUR;

        private static final int[] VALUES = {
                TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FOUR
        };

        protected Kind() {
        }
    }

    /**
     * Every candidate starts as TYPE_ONE with an empty segment list. Text, indexes, key and alias
     * stay null until set, and RANK_ORDER needs both text and indexes.
     */
    public Candidate(String name, String description) {
        this.kind = Kind.TYPE_ONE;
        this.name = name;
        this.description = description;
        segments = new ArrayList<Segment>();
    }

    /**
     * The buffer and list references are stored as given, so later edits by the caller show up in
     * this candidate and in how it sorts.
     */
    public final void setContent(int kind, StringBuffer text, List<Integer> indexes) {
        this.kind = kind;
        this.text = text;
        this.indexes = indexes;
    }

    // Ascending by first index, then longer text first
    public static Comparator<Candidate> RANK_ORDER = new Comparator() {
        private final int compareRank(Candidate candidate1, Candidate candidate2) {
            try {
                // Only index 0 is compared: first indexes 3 and 5 give -2 and so -1. With equal
                // first indexes, text lengths 4 and 6 give 1, which places the longer text first.
                int i = candidate1.indexes.get(0) - candidate2.indexes.get(0);
                if (i > 0) {
                    return 1;
                } else if (i < 0) {
                    return -1;
                } else {
                    if (candidate2.text.length() - candidate1.text.length() > 0) {
                        return 1;

                    } else if (candidate2.text.length() - candidate1.text.length() < 0) {
                        return -1;
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return 0;
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            return compareRank((Candidate) obj1, (Candidate) obj2);
        }

    };

    public static Comparator<Candidate> TEXT_ORDER = new Comparator() {

        private final int compareText(Candidate candidate1, Candidate candidate2) {
            try {
                // Plain String.compareTo on key, so the order is by UTF-16 code units and case
                // sensitive. A null key on either side is caught below and the pair compares as 0.
                if (candidate1.key.compareTo(candidate2.key) > 0) {
                    return 1;
                }
                else if (candidate1.key.compareTo(candidate2.key) < 0) {
                    return -1;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return 0;
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            return compareText((Candidate) obj1, (Candidate) obj2);
        }

    };

}
