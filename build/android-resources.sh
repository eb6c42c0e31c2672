#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs that Maven copied to target/aars, jetifies the one
# built on the old support library, gathers their classes in target/aar-classes and makes R and
# the resources apk with Debian's aapt. $1 is the class path that holds jetifier-processor.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aar-classes
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar)
  if [ "$n" = core-0.9.6.0 ]; then
    java -cp "$1" build/Jetify.java "$f" "$t/aar/$n.aar"
    f=$t/aar/$n.aar
  fi
  unzip -qo "$f" -d "$t/aar/$n"
  for j in "$t/aar/$n/classes.jar" "$t/aar/$n"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d $t/aar-classes
  done
  if [ -d "$t/aar/$n/res" ]; then
    # aapt 10 rejects <id name="x"/> in values files
    find "$t/aar/$n/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$t/aar/$n/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.apk
