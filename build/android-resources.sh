#!/bin/bash
# Build step (generate-sources): puts the AARs that Maven copied to target/aar on the class path,
# links their resources with the app's own through Debian's aapt (R classes and
# target/resources.ap_), writes BuildConfig and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes/com/android/tools

res_args=()
packages=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows neither <id name="x"/> nor android:lStar (framework-res is API 29).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${asset_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_

mkdir -p "$gen/com/lanvobex/jabraassist"
cat > "$gen/com/lanvobex/jabraassist/BuildConfig.java" <<JAVA
package com.lanvobex.jabraassist;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanvobex.jabraassist";
    public static final String BUILD_TYPE = "release";
    public static final java.util.Date CONFIG_BUILDTIME = new java.util.Date($(date +%s)000L);
    public static final com.britetix.assist.app.OnlineEndpoints.AppEnvironment CONFIG_ENDPOINTS_ENVIRONMENT =
            com.britetix.assist.app.OnlineEndpoints.AppEnvironment.PRODUCTION;
}
JAVA

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.lanvobex.jabraassist
PROPS

