#!/usr/bin/env bash
# Unpacks every AAR in $1/aars: its classes (and Kotlin module files) into $1/classes, its res/ into
# $1/res/<aar>, rewritten where aapt v1 can't read the newer forms, and its R.txt beside it.
set -euo pipefail
target=$1
rm -rf "$target/aar" "$target/res"
mkdir -p "$target/aar" "$target/res" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" '*.class' 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$target/res/$name"
    find "$target/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#="@id/#="@+id/#g' {} +
  fi
  # the package whose R class holds the resources this AAR uses, where it uses any
  if [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > "$target/res/$name.package"
  fi
done
