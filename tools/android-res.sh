#!/usr/bin/env bash
# Build step (run by the pom in `initialize`): Maven copies the AARs into target/aar and target/aar-test
# but puts none on a class path. This unpacks each one, adds its classes to target/classes (test AARs to
# target/test-classes), and runs aapt over the app's and the libraries' resources, making the R class of
# every library package and target/resources.ap_. The app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
res_args=()
packages=()
for kind in aar aar-test; do
  out=$t/classes
  [ "$kind" = aar-test ] && out=$t/test-classes
  mkdir -p "$out"
  for f in "$t/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ]; then
      unzip -qo "$f" -d "$d"
      # aapt v1 reads neither <id name="x"/> nor API 31's android:lStar
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/android:lStar/d' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$kind" = aar ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
rm -f "$t/generated-sources/r/dev/beldevio/mobile/R.java"
