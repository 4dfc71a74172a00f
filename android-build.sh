#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by exec-maven-plugin:
#   main: unpack the AARs that maven-dependency-plugin copied to target/aar/main into
#         target/classes, and package the app's and the libraries' resources with Debian's aapt
#         (target/resources.ap_), compiling the libraries' R classes.
#   test: unpack target/aar/test into target/test-classes and tell Robolectric where the
#         manifest and the resource table are.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
mode=$1

unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        local dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}

if [ "$mode" = main ]; then
    mkdir -p target/classes target/generated-sources/r
    unpack target/aar/main target/classes
    sources=(-S src/main/res)
    packages=()
    for dir in target/aar/main/*/; do
        if [ -d "$dir/res" ]; then
            # aapt1 knows neither android:lStar nor the <id name="x"/> short form.
            find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
            sources+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    # The app keeps its own R.java; aapt writes only the libraries' R classes.
    extra=$(IFS=:; echo "${packages[*]:1}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk \
        --custom-package "${packages[0]}" --extra-packages "$extra" \
        -J target/generated-sources/r -F target/resources.ap_
    javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
else
    mkdir -p target/test-classes/com/android/tools
    unpack target/aar/test target/test-classes
    cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.allanex.android
EOF
fi
