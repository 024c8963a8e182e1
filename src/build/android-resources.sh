#!/usr/bin/env bash
# The Android build steps that Maven lacks, run in generate-sources: unpacks the AARs that
# maven-dependency-plugin listed, puts their classes on the compile and test class paths, and links
# the app's resources with theirs through Debian's aapt into target/resources.ap_, the resource apk
# that Robolectric loads. The libraries' R classes come from that link; the app's R is the
# committed R.java, whose ids src/main/res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/aar
rm -rf "$out" target/r-gen
mkdir -p "$out" target/r-gen target/classes target/test-classes
res=()
packages=()
for aar in $(tr ':' ' ' < target/aar-test.txt); do
  dir=$out/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  if grep -qF "$aar" target/aar-main.txt; then classes=target/classes; else classes=target/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ "$classes" = target/classes ] && [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

# What aapt v1 (API 29) refuses in the libraries' resources: folders for newer platforms, and
# forms that its successor introduced
find "$out" -path '*/res/*' -type d -regex '.*-v3[0-9].*' -prune -exec rm -rf {} +
find "$out" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe '
  BEGIN { for (glob "target/aar/*/res/values/values.xml") { open my $f, "<", $_; local $/; my $s = <$f>;
    $macro{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/\@macro\/([\w.]+)/$macro{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
  s/(<attr name="android:[^"]+") format="[^"]*"/$1/g;
  s/"\@id\//"\@+id\//g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
'

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/r-gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r target/r-gen/com/dalvavio
find target/r-gen -name '*.java' -print0 | xargs -0 javac -nowarn -d target/classes
