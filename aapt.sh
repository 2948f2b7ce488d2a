#!/bin/sh
# Run by the Maven build: unpacks the AARs that it copied to target/aar, puts their classes into
# target/classes, and makes the R classes and the resource package (target/app.ap_) with aapt.
set -e
cd "$(dirname "$0")/target"
res="" packages=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" classes
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ ! -f "$dir/classes.jar" ] || (cd classes && jar xf "../$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        # This aapt knows ids in values files only as <item type="id" .../>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -F app.ap_
