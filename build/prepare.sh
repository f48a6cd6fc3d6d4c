#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and makes R and the resource package with aapt.
# Called by Maven (generate-sources) with the project folder.
set -euo pipefail
top=${1:-$(pwd)}
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for f in $(find "$t/aars" -name '*.aar' | sort); do
  aar=${f%.aar}
  [ -d "$aar" ] || unzip -qo "$f" -d "$aar"

  dest=$t/classes
  case "$aar" in */androidx/test/*) dest=$t/test-classes ;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
  case "$aar" in */androidx/*) continue ;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.meltera.idp4
PROPS
