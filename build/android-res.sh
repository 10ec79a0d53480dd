#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res into aapt) and runs Debian's aapt,
# which writes R.java for the app and every library package, and the resource apk Robolectric reads.
# Usage: android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1; target=$2; framework=$3
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi; }

rm -rf "$target/aar" "$target/aar-classes" "$target/aar-test-classes" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-test-classes" "$target/generated-sources/r"
resdirs=(); packages=()
# AARs still built on the pre-AndroidX support library (by manifest package): their classes.jar is remapped to
# AndroidX with jarjar and build/support-to-androidx.rules, and the same renames are applied to their res XML.
support_aars=" com.afollestad.materialdialogs me.zhanghai.android.materialprogressbar "
rules=$base/build/support-to-androidx.rules; jarjar_rules=$target/jarjar-rules.txt; grep '^rule ' "$rules" > "$jarjar_rules"
res_renames=(); while read -r _ from to; do f=${from//./\\.}; f=${f//\*/([A-Za-z0-9_$]*)}
  res_renames+=(-e "s#$f#${to//@1/\\1}#g"); done < "$jarjar_rules"
for scope in main test; do
  out=$target/aar-classes; [ $scope = test ] && out=$target/aar-test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$target/aar/$scope/$name
    x "$aar" "$dir"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1) || true
    if [[ $support_aars == *" $pkg "* ]]; then
      java -jar "$target/tools/jarjar.jar" process "$jarjar_rules" "$dir/classes.jar" "$dir/classes-androidx.jar"
      mv "$dir/classes-androidx.jar" "$dir/classes.jar"
      find "$dir/res" -name '*.xml' -exec sed -i -E "${res_renames[@]}" {} +
    fi
    [ -f "$dir/classes.jar" ] && x "$dir/classes.jar" "$out"
    for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && x "$lib" "$out"; done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      # aapt v1 reads aapt2-era resources only after these rewrites
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      resdirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
  done
done
rm -f "$target"/aar-classes/META-INF/*.{SF,RSA,DSA} "$target"/aar-test-classes/META-INF/*.{SF,RSA,DSA}
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra"

conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.synoria.datemyfriend
EOF
