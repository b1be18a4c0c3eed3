#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase initialize) right after
# maven-dependency-plugin copied every resolved AAR to target/aar/<group>.<artifact>-<version>.aar
#  0. unzips each AAR to target/aars/<name>/
#  1. copies each AAR's classes.jar (and libs/*.jar) into target/classes, so
#     kotlinc, javac and surefire all see them (META-INF/*.kotlin_module included)
#  2. rewrites library resources that the API-29 aapt v1 cannot compile
#  3. aapt: target/resources.ap_ + R.java for the app (all resources, final ids);
#     per-library R.java (own symbols only, see lib-r.awk)
#  4. writes Robolectric's com/android/tools/test_config.properties
#  5. mirrors src/main/java into target/main-java minus tools/excluded.txt
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
AARS=$T/aars
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_
FW=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/aapt.stamp

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res: installing aapt + android-framework-res" >&2
  apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 ||
    { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

# the sources the build compiles: src/main/java minus the files named in tools/excluded.txt
rm -rf "$T/main-java" && mkdir -p "$T" && cp -a src/main/java "$T/main-java"
grep -v '^#' tools/excluded.txt | while read -r f; do [ -z "$f" ] || rm -f "$T/main-java$f"; done

# up to date? (same resolved AARs, no app resource change)
aars=$(cd "$T/aar" && ls)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ "$aars" = "$(cat "$STAMP")" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml tools -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi

mkdir -p "$T/classes" "$GEN" "$AARS"
for d in "$AARS"/*/; do   # AARs no longer resolved (version change)
  if [ ! -f "$T/aar/$(basename "$d").aar" ]; then rm -rf "$d"; fi
done
for aar in "$T"/aar/*.aar; do
  d="$AARS/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then unzip -qo "$aar" -d "$d"; fi
done
libres=()
rlibs=()
for manifest in $(find "$AARS" -name AndroidManifest.xml | sort); do
  d=$(dirname "$manifest")
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # API 30+ qualified resources reference attrs/colors the API-29 framework lacks
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # aapt2-only syntax / API>29 attrs in values: <id name=x/> short form,
    # format= on android: attrs inside declare-styleable, android:lStar (API 31; replaced
    # by a local attr named android_lStar so R.styleable.*_android_lStar still exists),
    # fraction values in <dimen> (30%)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    # aapt v1 rejects forward @id/ references in layouts: declare them on use
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    libres+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then rlibs+=("$d"); fi
done

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  -I "$FW" -J "$GEN" -F "$APK" --output-text-symbols "$T"
# one small R per library package (its own R.txt names, ids from the app's R.txt)
for d in "${rlibs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = io.brinenex.lark ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" -f tools/lib-r.awk "$T/R.txt" "$d/R.txt" > "$GEN/${pkg//.//}/R.java"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=io.brinenex.lark
EOF
echo "$aars" > "$STAMP"
