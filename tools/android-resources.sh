#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path (jarjar moves a library's support-library references to AndroidX, by
# tools/jetifier-rules.txt), and compiles the app's resources together with theirs using aapt,
# which writes R for the app and for every library package.
# Arguments: project dir, target dir, framework-res.apk, R source dir, resource package to write.
set -euo pipefail
base=$1 target=$2 framework=$3 rdir=$4 apk=$5

# The libraries built on the old support library. Their references to it are moved to AndroidX;
# AndroidX core holds android.support classes of its own, so the bytes can't tell them apart.
support_built='ratingdialog-*'
res_args=()
packages=()
unpack() { # unpack <aar dir> <classes dir>; only the app's own libraries bring resources
    local aar dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [[ $(basename "$aar") == $support_built ]]; then
            java -cp "$target/jarjar/*" org.pantsbuild.jarjar.Main process \
                "$base/tools/jetifier-rules.txt" "$dir/classes.jar" "$dir/classes-androidx.jar"
            mv "$dir/classes-androidx.jar" "$dir/classes.jar"
        fi
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes" "$rdir"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"
