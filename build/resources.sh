#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and builds R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res_args=() packages=()
for file in $(find $t/aar-files/all -name '*.aar' | sort); do
    rel=${file#$t/aar-files/all/}
    dir=$t/aar/$(dirname "$rel" | tr / .)
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
    if [ -e "$t/aar-files/main/$rel" ]; then dest=$t/classes; else dest=$t/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    [ "$dest" = $t/classes ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
echo "$PWD/$t/classes:$(cat $t/jar-cp.txt)" > $t/cp.txt
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" "${assets[@]}" -I $framework \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
find $t/generated-sources/r -name Manifest.java -delete
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solvelia
PROPS
