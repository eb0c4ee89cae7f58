#!/usr/bin/env bash
# The app's start: Robolectric hosts MainActivity against the content-server stand-in (see README).
# Native graphics, and so the screenshot, only where Robolectric ships its native runtime.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=LEGACY
case "$(uname -s)/$(uname -m)" in Linux/x86_64|Darwin/*) graphics=NATIVE;; esac
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$graphics
