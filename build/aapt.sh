#!/bin/bash
# Builds R.java and the resource table (app.ap_) with Debian's aapt, from src/main/res and the
# res/ of every AAR that maven-dependency-plugin copied into TARGET/aars. Each AAR's classes.jar
# (and libs/*.jar) is unpacked onto the classpath: the app's into TARGET/classes, the test-only
# androidx.test ones into TARGET/aar-test-classes.
set -euo pipefail
TARGET=$1
AARS=$TARGET/aars
OUT=$TARGET/aar-unpacked
rm -rf "$OUT" "$TARGET/generated-sources/r"
mkdir -p "$OUT" "$TARGET/generated-sources/r" "$TARGET/classes" "$TARGET/aar-test-classes"
res_args=(-S src/main/res)
packages=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$OUT/$name
  unzip -q -o "$aar" -d "$dir"
  case "$name" in monitor-*|espresso-idling-resource-*) classes=$TARGET/aar-test-classes ;; *) classes=$TARGET/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ "$classes" = "$TARGET/classes" ]; then
    # old aapt rejects <id name="..."/> in values files
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" -F "$TARGET/app.ap_"
