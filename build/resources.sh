#!/usr/bin/env bash
# Does the Android tool chain's part for Maven: unpacks the AARs onto the class paths and
# compiles the resources with Debian's aapt into R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/newattrs/res/values
res=() pkgs=()
for a in $T/aar/test/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/test-classes
  [ -f $T/aar/main/$n.aar ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  [ $out = $T/classes ] || continue
  if [ -d "$d/res" ]; then
    find "$d"/res/values* -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Attributes newer than framework-res.apk (API 29), at their real ids in the SDK 35 framework.
echo '<manifest package="android"/>' > $T/newattrs/AndroidManifest.xml
cat > $T/newattrs/res/values/attrs.xml <<'X'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M $T/newattrs/AndroidManifest.xml -S $T/newattrs/res -I $FW -F $T/newattrs.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -I $T/newattrs.apk --custom-package com.lorridor.app \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_ 2> >(grep -v '^ResourceType' >&2)
cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lorridor.app
X
