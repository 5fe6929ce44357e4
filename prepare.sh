#!/bin/bash
# Build step that pom.xml runs at generate-sources: puts the AARs' classes on the class paths,
# makes R with Debian's aapt and builds the native miner stand-in of stubs/ (libxminer.so).
set -e
cd "$(dirname "$0")"
java_home=$1
res=() packages=()
for aar in target/aar/*.aar target/test-aar/*.aar; do
    dir=target/unpacked/$(basename "$aar" .aar)
    classes=target/classes
    [[ $aar == target/test-aar/* ]] && classes=target/test-classes
    mkdir -p "$dir" $classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    if [ $classes = target/classes ]; then
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt 1 refuses the <id name="x"/> shorthand
            sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' "$dir"/res/values*/*.xml
            res+=(-S "$dir/res")
        fi
    fi
done
mkdir -p target/generated-sources/aapt target/jni target/tmp
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/aapt -F target/resources.ap_
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o target/jni/libxminer.so stubs/xminer.c
