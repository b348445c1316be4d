#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links the app's resources with theirs by aapt2 and writes the
# R classes and Robolectric's test_config.properties. Run by Maven in generate-sources.
# Usage: android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; unpacked=$target/aar; flat=$target/res-flat; gen=$target/generated-sources/r
rm -rf "$unpacked" "$flat" "$gen"; mkdir -p "$unpacked" "$flat" "$gen" "$target/classes" "$target/test-classes"

packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  # Tests only need the monitor's classes; its resources are not linked.
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [[ $name == monitor-* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"

# Stable ids from the given R.java files, so that they keep their values.
python3 - "$root/src/main/java" > "$target/stable-ids.txt" <<'PY'
import os, re, sys
for d, _, files in os.walk(sys.argv[1]):
    if "R.java" not in files: continue
    kind = None
    for line in open(os.path.join(d, "R.java")):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m: kind = m.group(1); continue
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]{8});", line)
        if m and kind != "styleable":
            print(f"com.quasarix.location:{kind}/{m.group(1)} = {m.group(2)}")
PY
sort -u -o "$target/stable-ids.txt" "$target/stable-ids.txt"

links=(); for z in "$flat"/*.zip; do [ "$(basename "$z")" = app.zip ] || links+=(-R "$z"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  --non-final-ids --stable-ids "$target/stable-ids.txt" -o "$target/resources.ap_" --java "$gen" \
  --extra-packages "$extra" "${links[@]}" "$flat/app.zip"

# Packages with a given R.java keep it.
( cd "$root/src/main/java" && find . -name R.java ) | while read -r r; do rm -f "$gen/$r"; done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quasarix.location
PROPS
