#!/usr/bin/env bash
# Starts the program on this machine with the stand-ins of stubs/: the backend, the agent service,
# the Windows host shims (PATH) and the engine (as a bundled one). Without a display it runs under
# Xvfb with a tray (trayer), installing them from Debian's packages where they are missing.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
RUN=${DRAGONVPN_RUN:-$ROOT/target/run}
mkdir -p "$RUN/home" "$RUN/local" "$RUN/programdata"

mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

export PATH=$ROOT/stubs/bin:$PATH LOCALAPPDATA=$RUN/local PROGRAMDATA=$RUN/programdata
export DRAGONVPN_STUB_HELPER_PIPE=$RUN/helper.pipe
pids=()
# The helper stand-in that the PowerShell shim launched for the program is stopped too.
trap 'kill "${pids[@]}" $(sed -n "s/^ *\"pid\": \([0-9]*\),/\1/p" "$LOCALAPPDATA/stub-state/helper.json" 2>/dev/null) 2>/dev/null || true' EXIT

python3 stubs/backend/server.py --port "${DRAGONVPN_BACKEND_PORT:-0}" >"$RUN/backend.out" 2>"$RUN/backend.log" &
pids+=($!)
until grep -q '^PORT ' "$RUN/backend.out" 2>/dev/null; do sleep 0.2; done
BACKEND_URL=http://127.0.0.1:$(sed -n 's/^PORT //p' "$RUN/backend.out")
# What an earlier run left at the pipe paths (a client's file, a stale link) is cleared first.
rm -f "$RUN/agent.pipe" "$RUN/helper.pipe"
python3 stubs/agent/agent.py --agent-pipe "$RUN/agent.pipe" >"$RUN/agent.out" 2>"$RUN/agent.log" &
pids+=($!)
until grep -q READY "$RUN/agent.out" 2>/dev/null; do sleep 0.2; done
echo "backend stand-in: $BACKEND_URL (control routes: stubs/backend/README.md); logs in $RUN"

if [ -z "${DISPLAY:-}" ]; then
    command -v Xvfb >/dev/null && command -v trayer >/dev/null ||
        { apt-get update -qq && apt-get install -y -qq xvfb trayer; }
    screen=${DRAGONVPN_XVFB_DISPLAY:-77}
    Xvfb ":$screen" -screen 0 1280x800x24 >"$RUN/xvfb.log" 2>&1 &
    pids+=($!)
    export DISPLAY=:$screen
    sleep 1
    trayer --SetDockType false >"$RUN/trayer.log" 2>&1 &
    pids+=($!)
fi

java -Ddragonvpn.backend.url="$BACKEND_URL" \
    -Ddragonvpn.agent.pipe="$RUN/agent.pipe" \
    -Ddragonvpn.gateway.helper.pipe="$RUN/helper.pipe" \
    -Duser.home="$RUN/home" \
    -Dcompose.application.resources.dir="$ROOT/stubs/app-resources" \
    -cp "target/classes:$(cat target/classpath.txt)" ru.zalsarel.dragonvpn.desktop.MainKt
