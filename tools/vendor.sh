#!/usr/bin/env bash
# Installs the npm packages of package-lock.json (jquery, moment, chart.js) and copies the three
# vendor scripts that WebActivityAliexpress injects into target/assets/vendor, which tools/aapt.sh
# packs into the resource APK's assets beside src/main/assets. They are not committed.
set -euo pipefail
if ! command -v npm >/dev/null; then
  echo "vendor.sh: needs Node.js and npm (apt-get install nodejs npm)" >&2
  exit 1
fi
# npm ci reaches the npm registry; a node_modules installed after the lock file last changed is
# reused, so offline builds work once it is there.
[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund
V=target/assets/vendor
mkdir -p "$V/jquery" "$V/moment" "$V/chart"
cp node_modules/jquery/dist/jquery.min.js "$V/jquery/jquery.min.js"
cp node_modules/moment/min/moment.min.js "$V/moment/moment.min.js"
cp node_modules/chart.js/dist/Chart.min.js "$V/chart/chart.min.js"
