#!/bin/bash
# Packages src/main/AndroidManifest.xml, res/ and assets/ with aapt into the resource APK that
# Robolectric loads, and fails when aapt gives any resource another id than the committed R.java.
set -e
cd "$(dirname "$0")"
FRAMEWORK="$1"
APK="$2"
GEN="$(dirname "$APK")/aapt-r"
mkdir -p "$GEN"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
	-I "$FRAMEWORK" -F "$APK" -J "$GEN"
ids() { grep -o '[A-Za-z0-9_]*=0x[0-9a-f]*' "$1" | sort; }
if ! diff <(ids src/main/java/com/calneza/moleminer/R.java) <(ids "$(find "$GEN" -name R.java)") > "$GEN/ids.diff"; then
	head -20 "$GEN/ids.diff" >&2
	echo "aapt's resource ids differ from the committed R.java" >&2
	exit 1
fi
