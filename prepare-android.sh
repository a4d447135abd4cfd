#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars and builds the resources:
# classes go to target/classes (compile scope) or target/test-classes (test scope), and one aapt
# run over the app's res and every AAR's res writes the library R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out" target/classes target/test-classes target/generated-sources/aapt
res_args=()
packages=()
for scope in compile test; do
  [ -d "target/aars/$scope" ] || continue
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  for aar in target/aars/"$scope"/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/aapt --custom-package "${packages[0]}" --extra-packages "$extra" \
  -F target/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar, which the dropped attribute would have made.
core_r=target/generated-sources/aapt/androidx/core/R.java
sed -i 's#^\(\s*\)public static int ColorStateListItem_lStar = \([^;]*\);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$core_r"
