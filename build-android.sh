#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the AARs' classes on the class path, makes the libraries'
# R classes and the resource package that Robolectric reads (Debian's aapt), and builds the native
# engine stand-in stubs/timemachine.c onto target/native for java.library.path.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/aapt $t/generated-sources/aapt
mkdir -p $t/aar/x $t/classes $t/test-classes $t/aapt $t/generated-sources/aapt $t/native
packages=()
overlays=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        x=$t/aar/x/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out
        done
        if [ $scope = main ] && [ -s "$x/R.txt" ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
            if [ -d "$x/res" ]; then
                # aapt 1 knows neither <id name=".."/> nor android:lStar (framework-res here is API 29).
                find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
                overlays+=(-S "$x/res")
            fi
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${overlays[@]}" -A src/main/assets \
    -F $t/aapt/resources.ap_ -J $t/generated-sources/aapt --custom-package "${packages[0]}" --extra-packages "$extra"
cp src/main/AndroidManifest.xml $t/aapt/
"$java_home/bin/javac" -nowarn -d $t/classes $(find $t/generated-sources/aapt -name '*.java')
gcc -shared -fPIC -O2 -ffp-contract=off -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/timemachine.c -o $t/native/libtimemachine.so -lcjson -lcrypto
