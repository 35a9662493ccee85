#!/usr/bin/env bash
# Build step (run by pom.xml): unpacks the AARs that Maven copied to $1, puts their classes in $2
# (target/classes), links the app's resources with theirs into $3/resources.ap_ and compiles the
# R classes of the app and of each library into $2.
set -euo pipefail
cd "$(dirname "$0")"
aars=$1 classes=$2 target=$3
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)
