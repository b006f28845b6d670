#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after dependency:copy-dependencies has copied every
# AAR (compile and test scope) to <aar-dir>/<groupId>.<artifactId>.aar.
#  1. unpack each AAR to <aar-dir>/<groupId>.<artifactId>/ and its classes.jar (+ libs/*.jar) into <classes-dir>
#     (Maven puts no AAR on a class path; target/classes is on both the compile and test class path)
#  2. run Debian's aapt over the app's res + every AAR's res: R.java for the app and for each library
#     package that has resources (--extra-packages), and a resource apk that Robolectric loads
# Usage: android-prepare.sh <basedir> <aar-dir> <classes-dir> <r-dir> <resource-apk> <framework-res.apk>
set -euo pipefail
basedir=$1 aar_dir=$2 classes_dir=$3 r_dir=$4 apk=$5 framework=$6

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$classes_dir" "$r_dir" "$(dirname "$apk")"

# 1. unpack AARs (jar is in every JDK; unzip may be missing on a fresh machine)
shopt -s nullglob
for aar in "$aar_dir"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$classes_dir" && jar xf "$j" && rm -rf META-INF)
  done
done

# 2. aapt
args=(package -f -m --auto-add-overlay
      -M "$basedir/src/main/AndroidManifest.xml"
      -I "$framework"
      -J "$r_dir"
      -F "$apk"
      -S "$basedir/src/main/res")          # the app's res first: it wins over the libraries'
extra=()
for dir in "$aar_dir"/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    args+=(-S "$dir/res")
  fi
  # a library whose R.txt lists symbols has classes that read <its package>.R at run time;
  # AARs ship without R classes, so the app build must generate them
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then extra+=("$pkg"); fi
  fi
done
if [ ${#extra[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)")
fi
if [ -d "$basedir/src/main/assets" ]; then args+=(-A "$basedir/src/main/assets"); fi

printf '%q ' aapt "${args[@]}" > "$(dirname "$apk")/aapt-command.txt"
aapt "${args[@]}"
