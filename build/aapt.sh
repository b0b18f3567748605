#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes), then
# makes R and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=()
pkgs=()
for a in $T/aars/*.aar; do
	d=$T/aar/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	if [ -f "$d/classes.jar" ]; then
		# An empty classes.jar (support-v4's) makes unzip exit 11
		unzip -qo "$d/classes.jar" -d $T/classes || [ $? = 11 ]
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	--custom-package com.zenvotro.androidtime ${extra:+--extra-packages $extra} -F $T/resources.ap_
