#!/usr/bin/env bash
# Called by Maven in generate-sources. Puts the classes of the AAR libraries on the class paths,
# links the app's resources with theirs through Debian's aapt into target/resources.ap_ (the
# resource apk that Robolectric loads) and writes the R class of each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=()
packages=()
for scope in main test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for aar in "$out/aar/$scope"/*.aar; do
        dir=$out/aar-x/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
        done
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ "$scope" = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# aapt v1 does not know three forms that aapt2 accepts in the libraries' resources.
find "$out/aar-x" -path '*/res/values*' -name '*.xml' -exec perl -0pi -e '
    s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
    s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
    s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
    s#<attr format="[^"]*"\s+(name="android:[^"]+")#<attr $1#g' {} +
find "$out/aar-x" -path '*/res/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +

# One full R (in the first library package) holds every id; each other library package gets an R
# whose classes extend it, since static fields resolve through the superclass.
full=androidx.appcompat
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -0 tflite -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$out/generated-sources/r" --custom-package "$full"
fullR=$out/generated-sources/r/${full//.//}/R.java
sed -i 's/public static final class /public static class /' "$fullR"
classes=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$fullR")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    if [ "$package" = "$full" ] || [ "$package" = com.mivavo.scanner ]; then continue; fi
    mkdir -p "$out/generated-sources/r/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for name in $classes; do
            echo "    public static final class $name extends $full.R.$name {}"
        done
        echo "}"
    } > "$out/generated-sources/r/${package//.//}/R.java"
done
