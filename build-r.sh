#!/bin/sh
# Unpacks the aar libraries (their classes onto the class path, their res for aapt) and makes R
# and the resource apk (for Robolectric) with Debian's aapt. Argument: the build directory.
set -e
out="$1"
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r"
pkgs=""
res=""
for aar in "$out"/aars/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ ! -f "$dir/classes.jar" ] || (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs${pkgs:+:}$pkg" ;; esac
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
assets=""
[ ! -d src/main/assets ] || assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I "$fw" -J "$out/generated-sources/r" -F "$out/app.ap_"
