#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class path (Maven can't) and makes R with Debian's aapt.
# Called by the build (pom.xml, generate-sources) with: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; out=$2; framework=$3
ex=$out/aars/exploded
rm -rf "$ex" "$out/generated-sources/r"; mkdir -p "$ex" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(); pkgs=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$ex/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  if [ -e "$out/aars/main/$name.aar" ]; then dest=$out/classes; else dest=$out/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.apk" ${extra:+--extra-packages "$extra"}
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=cn.selsafen.biaoqing
PROPS
