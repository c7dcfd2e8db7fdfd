#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aars, puts their classes on the class paths, builds the resource table target/app.ap_
# with aapt, compiles the libraries' R classes and checks that the committed R.java matches aapt.
set -euo pipefail
framework=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/aar" "$target/gen" "$target/classes" "$target/test-classes"

unpack() { # aar, classes folder
    local dir=$target/aar/$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done

res=() packages=()
for aar in "$target"/aars/main/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    # aapt 1 rejects three constructs of these libraries: rewrite them in the extracted copies.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$target/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.ap_"

app_r=$target/gen/uk/co/pelvirel/murtapp/R.java
find "$target/gen" -name R.java ! -path "$app_r" -print0 | xargs -0 javac -nowarn -d "$target/classes"

python3 - "$base/src/main/java/uk/co/pelvirel/murtapp/R.java" "$app_r" <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+)\s*=\s*(\w+);', line)
        if m:
            found[kind + '.' + m.group(1)] = int(m.group(2), 0)
    return found
committed, built = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f'{k}: R.java {v}, aapt {built.get(k)}' for k, v in committed.items() if built.get(k) != v]
if wrong:
    sys.exit('Resource ids differ from the committed R.java:\n' + '\n'.join(wrong))
PY
