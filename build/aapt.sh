#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and makes
# R and the resource apk (target/app.ap_) from the app's and the AARs' resources with Debian's aapt.
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=""
pkgs=""
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null
    done
    [ -d "$d/res" ] && res="$res -S $d/res"
    [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 does not take aapt2's <id name="x"/> in values.
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "${pkgs#:}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/app.ap_
