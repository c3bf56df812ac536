#!/usr/bin/env bash
# git merge driver for not-built.txt (the list only shrinks): keeps the paths that both sides still list.
# Set up once per clone: git config merge.not-built.driver "bash scripts/merge-not-built.sh %O %A %B"
set -euo pipefail
awk 'NR == FNR { if ($1 != "") keep[$1] = 1; next } $1 == "" || keep[$1]' "$3" "$2" > "$2.merged"
mv "$2.merged" "$2"
