/*
 * Builds a pinyin search index over labelled tags, matches typed input against it, and renders the
 * matched characters highlighted as Spanned HTML. buildSearchIndex turns each tag into Candidate
 * entries whose names are split into segments: one per Han character holding its toneless
 * readings, and one per other character holding the character itself. matchPinyin walks those
 * segments with a recursive backtracking matcher and records the matched positions, which
 * highlightIndices can colour. highlightMatch colours a literal substring or a match found in a
 * digit form of the name.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.obvetro.loc.model.Candidate;
import com.obvetro.loc.model.KeyValue;
import com.obvetro.loc.model.Segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinSearch {
    private static PinyinSearch instance;
    /**
     * getInstance sets this to produce readings without tones, so two readings of one character
     * that differ only in tone come out with the same spelling.
     */
    public static HanyuPinyinOutputFormat pinyinFormat;
    public List<Candidate> searchItems;

    static {
        pinyinFormat = new HanyuPinyinOutputFormat();
    }

    public static PinyinSearch getInstance(){
        if(instance == null){
            instance = new PinyinSearch();

            pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }

        return instance;
    }

    public List<Candidate> buildSearchIndex(Context context, List<String> tags,
                                             HashMap<String, Integer> tagsMap){
        searchItems = new ArrayList<>();

        // 生成候选TAG对象，拷贝必要的数据
        int nRes = 0;
        String tagId = "";
        String tagName = "";
        for(int i=0; i< tags.size(); i++){
            tagId = tags.get(i);

            // Every tag must be a key of tagsMap, because the Integer is unboxed here; a value of
            // 0 means there is no string resource and gives an empty name.
            nRes = tagsMap.get(tags.get(i));
            tagName = nRes != 0 ? context.getString(nRes) : "";

            // A resource text with slashes yields one Candidate per part, all sharing the tag id;
            // e.g. a text made of parts A and B gives two candidates, so each part can be matched
            // on its own.
            if(tagName.contains("/") == true){
                String [] tagNames = tagName.split("/");
                for(int j=0; j<tagNames.length; j++) {
                    tagName = tagNames[j];
                    Candidate tag = new Candidate(tagName, String.valueOf(tagId));
                    searchItems.add(tag);
                }
            }else{
                Candidate tag = new Candidate(tagName, String.valueOf(tagId));
                searchItems.add(tag);
            }
        }

        // 逐个TAG解析分析pinyin分析
        Candidate tag;
        int nHztLen = 0;
        String pinyinFull = "";
        String pinyinFirst = "";
        for(int i=0; i<searchItems.size(); i++){
            tag = searchItems.get(i);
            // Lower-casing with a fixed English locale keeps matching of Latin text independent of
            // the device locale.
            String name = tag.name.toLowerCase(Locale.ENGLISH);

            // 解析拼音
            nHztLen = name.length();
            char ch;
            String[] pinyins = null;
            Segment segment = null;
            StringBuffer text = new StringBuffer();
            boolean bTxtGrouping = false;
            int txtSegStart = -1;
            for(int j=0; j<nHztLen; j++){
                ch = name.charAt(j);
                try {
                    // pinyin4j returns null for a character that has no Han reading, and this
                    // decides between the two branches below.
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }

                if(null == pinyins){ // 非汉字
                    if(false == bTxtGrouping){
                        segment = new Segment();
                        bTxtGrouping = true;
                        text.delete(0, text.length());
                        txtSegStart = j;
                    }
                    text.append(ch);
                }else if(null != pinyins){ // 汉字
                    if(true == bTxtGrouping){
                        bTxtGrouping = false;

                        setContent(tag.segments, segment, false, text.toString(),
                                new String[]{text.toString()}, txtSegStart);
                        text.delete(0, text.length());
                    }
                    segment = new Segment();
                    setContent(tag.segments, segment, true, String.valueOf(ch), pinyins, j);
                    txtSegStart = j;
                }

                // 非汉字字符每个单独成段
                if(true == bTxtGrouping){
                    bTxtGrouping = false;
                    setContent(tag.segments, segment, false, text.toString(),
                            new String[]{text.toString()}, txtSegStart);
                    text.delete(0, text.length());
                }
            }

            // The key spells each Han segment as its reading and then the character, and each
            // other segment as its text, all separated by spaces. E.g. a Han character read zhong
            // followed by a gives zhong, the character and a, each followed by a space.
            pinyinFull = buildPinyinString(tag.segments);
            // The alias is whatever StringUtils.getFirstLetter derives from that key string.
            pinyinFirst = StringUtils.getFirstLetter(pinyinFull);
            tag.key = pinyinFull;
            tag.alias = pinyinFirst;
        }

        Collections.sort(searchItems, Candidate.TEXT_ORDER);
        return searchItems;
    }

    private static String buildPinyinString(List<Segment> segments){
        StringBuffer key = new StringBuffer();
        key.delete(0, key.length());

        if(segments != null && segments.size() > 0){
            for(Segment segment : segments){
                // Only the first pair is used, so a character with several readings carries just
                // its first distinct reading in the key.
                if(segment.selected == true) {
                    key.append(segment.pairs.get(0).value);
                    key.append(" ");
                    key.append(segment.pairs.get(0).key);
                    key.append(" ");
                }else{
                    key.append(segment.pairs.get(0).key);
                    key.append(" ");
                }
            }
            return key.toString();
        }

        return "";
    }

    private static void setContent(List<Segment> segments, Segment segment,
                                   boolean bSelected, String name, String[] arrKey, int nPos){
        if(segments != null && segment != null && name != null && arrKey != null){
            segment.selected = bSelected;
            segment.position = nPos;

            // With readings zhong, chong and zhong, the inner scan finds zhong already stored and
            // skips it, leaving two pairs. Each pair holds the character as key and the reading as
            // value.
            if(true == bSelected && arrKey.length > 1){ // 多音字：去重后保存所有读音
                KeyValue pair = new KeyValue();
                pair.setPair(name, arrKey[0]);
                segment.pairs.add(pair);

                for(int i=1; i<arrKey .length; i++){
                    int nPairSize = segment.pairs.size();
                    int k;
                    for(k=0; k<nPairSize; k++){
                        if(segment.pairs.get(k).value.equals(arrKey[i]) == true){
                            break;
                        }
                    }

                    if(k == nPairSize){
                        KeyValue pair1 = new KeyValue();
                        pair1.setPair(name, arrKey[i]);
                        segment.pairs.add(pair1);
                    }
                }
            }else{
                // Non-Han text and single-reading characters keep every entry as given, so a
                // character with one reading gets exactly one pair.
                for(int i=0; i<arrKey .length; i++){
                    KeyValue pair = new KeyValue();
                    pair.setPair(name, arrKey[i]);
                    segment.pairs.add(pair);
                }
            }

            segments.add(segment);
        }
    }

    public boolean matchPinyin(List<Segment> segments, String name, String inputKey,
                                       StringBuffer strMatch, List<Integer> matchedIndex){
        if(segments == null || inputKey == null){
            return false;
        }

        // strInput holds the part of inputKey still to be matched; the recursive matcher removes
        // text from its front as it consumes it and puts it back when it backtracks.
        StringBuffer strInput = new StringBuffer();
        strInput.delete(0, strInput.length());
        strMatch.delete(0, strMatch.length());
        matchedIndex.clear();
        // Each segment is tried in turn as the start of the match, with fresh buffers each time,
        // and the first success leaves strMatch and matchedIndex describing it. An empty inputKey
        // succeeds at the first segment with nothing recorded, and an empty segment list returns
        // false.
        for(int i=0; i<segments.size(); i++){
            strMatch.delete(0, strMatch.length());
            matchedIndex.clear();

            strInput.delete(0, strInput.length());
            strInput.append(inputKey);

            boolean bRet = matchRecursive(segments, i, 0, name, strInput, strMatch, matchedIndex);
            if(true == bRet){
                return true;
            }
        }

        return false;
    }

    private boolean matchRecursive(List<Segment> segments,
                                   int nSegmentIndex,
                                   int nSubIndex,
                                   String name,
                                   StringBuffer strInput,
                                   StringBuffer strMatch,
                                   List<Integer> matchedIndex){
        if(segments == null || name == null || strInput == null || strMatch == null){
            return false;
        }

        // Running out of input means every typed character was consumed, and that counts as
        // success whatever segments remain.
        String strNofound = strInput.toString();
        if(strNofound.length() <= 0){
            return true;
        }

        if(nSegmentIndex >= segments.size()){
            return false;
        }

        Segment segment = segments.get(nSegmentIndex);
        if(nSubIndex >= segment.pairs.size()){
           return false;
        }
        KeyValue pairKey = segment.pairs.get(nSubIndex);
        String strKey = pairKey.value;
        // For a Han segment, longer and longer prefixes of the reading are consumed, shortest
        // first, each standing for the one character at segment.position. E.g. for reading zhong
        // and input zhguo, z is tried with hguo left, then zh with guo left. The loop stops at the
        // first prefix the input does not start with, since no longer prefix can match after that.
        if(segment.selected == true){
            int nSufLen = 0;
            while(nSufLen < strKey.length()){
                nSufLen ++;
                String strLeftKey = strKey.substring(0, nSufLen);
                if(strNofound.startsWith(strLeftKey) == true){
                    strInput.delete(0, nSufLen);
                    int nPos = segment.position;
                    strMatch.append(name.charAt(nPos));
                    matchedIndex.add(nPos);

                    boolean bRet = matchRecursive(segments, nSegmentIndex + 1, 0, name,
                            strInput, strMatch, matchedIndex);
                    if(true == bRet){
                        return true;
                    }
                    // Backtracking restores the input, the last matched character and its index
                    // exactly as they were before this attempt.
                    strInput.insert(0, strKey.substring(0, nSufLen));
                    strMatch.deleteCharAt(strMatch.length() - 1);
                    matchedIndex.remove(matchedIndex.size()-1);
                }else{
                    break;
                }
            }

            // Once every prefix of this reading has failed, the next distinct reading of the same
            // character is tried; a Han segment always returns here and never reaches the text
            // branches below.
            boolean bRet = matchRecursive(segments, nSegmentIndex, nSubIndex + 1, name,
                    strInput, strMatch, matchedIndex);
            if(true == bRet){
                return true;
            }

            return false;
        }

        // Remaining input that is a prefix of this text ends the match, e.g. input a against text
        // ab, and marks as many characters as the input has, starting at segment.position.
        if(strKey.startsWith(strNofound) == true){
            int nMatchStart = segment.position + 0;
            int nMatchLen = strNofound.length();
            strMatch.append(name.substring(nMatchStart, nMatchStart + nMatchLen));
            for (int i = nMatchStart; i < nMatchStart + nMatchLen ; i++) {
                matchedIndex.add(i);
            }

            strInput.delete(0, strInput.length());
            return true;
        }else if(strNofound.startsWith(strKey) == true){ // 搜索全匹配字符
            int nPos = segment.position;

            strInput.delete(0, strKey.length());
            int nMatchStart = nPos;
            int nMatchLen = strKey.length();
            strMatch.append(name.substring(nMatchStart, nMatchStart + nMatchLen));
            for (int i = nMatchStart; i < nMatchStart + nMatchLen ; i++) {
                matchedIndex.add(i);
            }

            boolean bRet = matchRecursive(segments, nSegmentIndex + 1, 0, name,
                    strInput, strMatch, matchedIndex);
            if(true == bRet){
                return true;
            }
            strInput.insert(0, strKey);
            strMatch.delete(strMatch.length() - strKey.length(), strMatch.length());
            for (int i = 0; i < strKey.length(); i++) {
                matchedIndex.remove(matchedIndex.size() - 1);
            }
        }else if(strMatch.length() <= 0){ // 没有前边匹配内容时候，才进行左匹配
            if(strKey.contains(strNofound) == true){
                // The input's offset inside the text is added to segment.position to map it back
                // into name; e.g. for text abc at position 4 and input bc, positions 5 and 6 are
                // marked.
                int nMatchStart = strKey.indexOf(strNofound) + segment.position;
                int nMatchLen = strNofound.length();
                strMatch.append(name.substring(nMatchStart, nMatchStart + nMatchLen));
                for (int i = nMatchStart; i < nMatchStart + nMatchLen ; i++) {
                    matchedIndex.add(i);
                }

                strInput.delete(0, strInput.length());
                return true;
            }

            int nLen = strKey.length();
            // Suffixes are tried from the longest; e.g. text abc with input cd fails on abc and
            // bc, then takes c at offset 2 and continues with d at the next segment.
            for(int i=0; i<nLen; i++){ // 截取字符串，判断是否匹配搜索内容
                String strSubKey = strKey.substring(i);
                if(strNofound.startsWith(strSubKey) == true){
                    strInput.delete(0, strSubKey.length());

                    int nMatchStart = segment.position + i;
                    int nMatchLen = strSubKey.length();
                    strMatch.append(name.substring(nMatchStart, nMatchStart + nMatchLen));
                    for (int j = nMatchStart; j < nMatchStart + nMatchLen ; j++) {
                        matchedIndex.add(j);
                    }

                    boolean bRet = matchRecursive(segments, nSegmentIndex + 1, 0, name,
                            strInput, strMatch, matchedIndex);
                    if(true == bRet){
                        return true;
                    }
                    strInput.insert(0, strKey.substring(i));
                    strMatch.delete(strMatch.length() - strSubKey.length(), strMatch.length());
                    for (int j = 0; j < strSubKey.length(); j++) {
                        matchedIndex.remove(matchedIndex.size() - 1);
                    }
                }
            }

            return false;
        }

        return false;
    }

    public static Spanned highlightMatch(String name, String inputKey, int nFontRgb){
        String word ="";
        if(name != null && inputKey != null){
            // 可能匹配的结果是整段匹配
            int nPos = name.indexOf(inputKey);
            if(nPos >= 0){
                int nMatchLen = inputKey.length();

                String strBefore = name.substring(0, nPos);
                String strKey = name.substring(nPos, nPos + nMatchLen);
                String strAfter = name.substring(nPos + nMatchLen, name.length());
                word = strBefore;
                word += "<font color=" + nFontRgb + " >";
                word += strKey;
                word += "</font>";
                word += strAfter;
                return Html.fromHtml(word);
            }

            // 记录剔除分割符后的截取字符串位置
            List<Integer> needRemoved = new ArrayList<>();
            String strSeg;
            for(int i=0; i<name.length(); i++){
                strSeg = name.substring(i, i+1);
                if(strSeg.equals("-") == true
                        || strSeg.equals(" ") == true){
                    needRemoved.add(i);
                }
            }

            // 获取标签纯数字串
            String strDigits = StringUtils.extractPhoneDigits(name);
            // 构建标签纯数字串字符串索引与原始索引映射
            Map<Integer, Integer> indexMap = new HashMap<>();
            int nCurIndex = 0;
            int nCurPosIndex = 0;
            // Each index of strDigits is paired with an index in name, skipping at most one listed
            // separator per step. E.g. with a hyphen at index 3, digit indices 0 to 2 map to name
            // indices 0 to 2, and digit index 3 maps to name index 4.
            while(nCurPosIndex < strDigits.length()) {
                if(needRemoved.contains(nCurIndex) == true) {
                    nCurIndex += 1;
                }
                indexMap.put(nCurPosIndex, nCurIndex);
                nCurIndex ++;
                nCurPosIndex ++;
            }

            // 纯数字串字符串查找字符串位置
            nPos = strDigits.indexOf(inputKey);
            if(nPos >= 0){ // 找到了
                List<Integer> matchedIndex = new ArrayList<>();
                for(int i=nPos; i<nPos + inputKey.length(); i++){
                    // Each matched digit index is converted to its position in name, so
                    // highlightIndices colours the original characters.
                    nCurPosIndex = indexMap.get(i);
                    matchedIndex.add(nCurPosIndex);
                }

                return highlightIndices(name, matchedIndex,nFontRgb);
            }

            // null comes back when the key is found neither literally nor in the digit string, and
            // also when either argument is null.
            return null;
        }

        return null;
    }

    public static Spanned highlightIndices(String strName,
                                           List<Integer> matchedIndex,
                                           int nFontRgb){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if(strName != null && matchedIndex != null){
            StringBuffer strWord = new StringBuffer();
            // Each matched position gets its own font tag, so scattered indices such as 0 and 2
            // colour two separate characters. Indices outside the name are ignored, and an empty
            // list gives the plain name.
            for(int i=0; i<strName.length(); i++){
                if(matchedIndex.contains(i) == true){
                    strWord.append("<font color=" + nFontRgb + " >"
                            + strName.substring(i, i + 1) + "</font>");
                }else{
                    strWord.append(strName.substring(i, i + 1));
                }
            }

            return Html.fromHtml(strWord.toString());
        }

        return null;
    }
}
