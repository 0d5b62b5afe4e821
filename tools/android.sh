#!/usr/bin/env bash
# Makes the AARs that Maven copied to target/aar (target/aar-test for test-only ones) usable:
# expands their classes into target/classes (target/test-classes), then runs aapt over the app's
# and the libraries' resources to write R (app and library packages) and target/resources.ap_.
set -euo pipefail
target=$1
framework=$2
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

expand() { # aar dir, classes dir
    local dir=$1 out=$2 aar
    aar=$(ls "$dir"/*.aar | head -n 1)
    if [ ! -f "$dir/.expanded" ] || [ "$aar" -nt "$dir/.expanded" ] || [ ! -d "$out" ]; then
        rm -rf "$dir/x" && mkdir -p "$dir/x"
        unzip -q -o "$aar" -d "$dir/x"
        for jar in "$dir/x/classes.jar" "$dir"/x/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        # aapt rejects the short <id name=.../> form in some values files
        if [ -d "$dir/x/res" ]; then
            find "$dir/x/res" -name '*.xml' -path '*/values*' -exec \
                sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$dir/.expanded"
    fi
}

res_args=()
packages=()
for dir in "$target"/aar/*/; do
    dir=${dir%/}
    expand "$dir" "$target/classes"
    if [ -d "$dir/x/res" ] || [ -s "$dir/x/R.txt" ]; then
        [ -d "$dir/x/res" ] && res_args+=(-S "$dir/x/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/x/AndroidManifest.xml" | head -n 1)")
    fi
done
for dir in "$target"/aar-test/*/; do
    dir=${dir%/}
    [ -d "$target/aar/$(basename "$dir")" ] && continue
    expand "$dir" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"
