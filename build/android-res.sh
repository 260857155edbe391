#!/bin/bash
# Build step (called by pom.xml): puts the classes of the AAR dependencies in target/classes,
# links the app's and the libraries' resources with aapt into target/resources.ap_, and writes
# R.java for the app and for each library package, all at the app's final ids.
set -e
T=target
GEN=$T/generated-sources/r
rm -rf $T/aar-x $GEN $T/mosby
mkdir -p $T/aar-x $GEN $T/classes $T/mosby
res=()
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar-x/$n
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  case $n in
    mvi-*|presentermanager-*|utils-fragment-*) cp "$d/classes.jar" "$T/mosby/$n.jar" ;;
    *) for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done ;;
  esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt v1 reads these libraries after three textual fixes
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ \
  --output-text-symbols $T
python3 build/library-r.py $T/R.txt $GEN $T/aar-x/*/
