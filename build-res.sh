#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path (target/classes), and links src/main/res with
# their resources into target/resources.apk and R classes, using Debian's aapt.
set -euo pipefail
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=()
packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# aapt 1 reads none of the newer syntax in some AARs' resources: rewrite it the older way.
find aar-x -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
find aar-x -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[a-z|]+" name="android:/<attr name="android:/g' {} +
aapt package -f --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F resources.apk -m -J gen
javac -nowarn -d classes $(find gen -name R.java)
