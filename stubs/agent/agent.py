#!/usr/bin/env python3
# Stand-in for the Windows agent service (pipe "DraconVpn.Agent.v1", snake_case JSON lines) and for
# the home-gateway helper app (pipe "DraconVpn.HomeGateway.Helper.v1", camelCase JSON lines) on Linux.
# Each pipe path is a symlink to a pseudo-terminal in raw mode, a new one for each client (as a pipe
# server makes a new instance per client), so a client that opens the path read/write, writes one
# line and reads one line talks to this process.
# The agent keeps real state (generation, tunnel status, kill-switch flag, gateway phase) and runs
# the sing-box stand-in for a connect when it is found. Python 3.11 standard library only.
#
#   python3 stubs/agent/agent.py --agent-pipe PATH --helper-pipe PATH   (prints READY, runs until killed)
import argparse, fcntl, ipaddress, json, os, select, signal, socket, subprocess, sys, termios, threading, time, tty

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PROXY_TYPES = {"socks", "http", "shadowsocks", "vmess", "trojan", "hysteria", "hysteria2", "vless", "tuic", "ssh",
               "shadowtls", "anytls"}


def state_dir():
    d = os.environ.get("DRAGONVPN_STUB_STATE") or (
        os.path.join(os.environ["LOCALAPPDATA"], "stub-state") if os.environ.get("LOCALAPPDATA")
        else f"/tmp/dragonvpn-stub-state-{os.getuid()}")
    os.makedirs(d, exist_ok=True)
    return d


def save_json(name, data):
    path = os.path.join(state_dir(), name)
    tmp = f"{path}.{os.getpid()}.tmp"
    with open(tmp, "w") as f:
        json.dump(data, f, indent=2)
    os.replace(tmp, path)


def load_json(name):
    try:
        with open(os.path.join(state_dir(), name)) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def log(text):
    sys.stderr.write(f"{time.strftime('%H:%M:%S')} {text}\n")
    sys.stderr.flush()


def interface_by_index(index):
    for name in os.listdir("/sys/class/net"):
        try:
            with open(f"/sys/class/net/{name}/ifindex") as f:
                if int(f.read()) != index:
                    continue
            with open(f"/sys/class/net/{name}/flags") as f:
                up = bool(int(f.read(), 16) & 1)
        except (OSError, ValueError):
            continue
        wifi = os.path.exists(f"/sys/class/net/{name}/wireless") or os.path.exists(f"/sys/class/net/{name}/phy80211")
        return {"name": name, "up": up, "kind": "wifi" if wifi else "ethernet"}
    return None


class PtyPipe:
    """A named pipe on Linux: like a pipe server that makes a new pipe instance for each client, the
    path always points at a fresh pseudo-terminal in raw mode. A terminal that receives a request is
    moved aside at once, answered line by line and closed once the client has read the reply."""

    lock = threading.Lock()  # one request at a time reaches the agent's and the helper's state

    def __init__(self, path, handler, label):
        self.path, self.handler, self.label = os.path.abspath(path), handler, label
        os.makedirs(os.path.dirname(self.path), exist_ok=True)
        if os.path.lexists(self.path) and not os.path.islink(self.path):
            if os.path.getsize(self.path):
                raise SystemExit(f"{self.path} exists and is not a symlink; not replacing it")
            os.unlink(self.path)  # left by a client that opened the path while no stand-in ran
        self.current = self.new_instance()

    def new_instance(self):
        master, slave = os.openpty()
        tty.setraw(slave)  # no echo, no line editing, no CR/LF translation
        device = os.ttyname(slave)
        link = self.path + ".next"
        if os.path.lexists(link):
            os.unlink(link)
        os.symlink(device, link)
        os.replace(link, self.path)
        return master, slave, device

    def serve(self):
        while True:
            instance = self.current
            select.select([instance[0]], [], [])
            self.current = self.new_instance()
            threading.Thread(target=self.answer, args=instance, daemon=True).start()

    def answer(self, master, slave, device):
        buffer, idle_until = b"", time.time() + 5
        try:
            while time.time() < idle_until:
                if select.select([master], [], [], 0.2)[0]:
                    buffer += os.read(master, 65536)
                while b"\n" in buffer:
                    line, buffer = buffer.split(b"\n", 1)
                    line = line.rstrip(b"\r")
                    if not line.strip():
                        continue
                    try:
                        with PtyPipe.lock:
                            reply = self.handler(line.decode("utf-8", "replace"))
                    except Exception as e:  # keep serving whatever one request does
                        log(f"{self.label}: handler error {e!r}")
                        continue
                    os.write(master, reply.encode("utf-8") + b"\n")
                    self.drain(slave)
                    idle_until = time.time() + 0.5
        except OSError:
            pass
        finally:
            os.close(master)
            os.close(slave)

    def drain(self, slave):
        # The reply waits in the terminal's input queue until the client reads it. The count may
        # read 0 for a moment right after the write, before the bytes reach the queue.
        written = time.time()
        while time.time() < written + 5:
            time.sleep(0.01)
            pending = fcntl.ioctl(slave, termios.FIONREAD, b"\0\0\0\0")
            if int.from_bytes(pending, sys.byteorder) == 0 and time.time() - written > 0.03:
                return
        log(f"{self.label}: reply was not read")

    def close(self):
        if os.path.islink(self.path) and os.readlink(self.path).startswith("/dev/pts/"):
            os.unlink(self.path)


class Helper:
    """Home-gateway helper: commands 0 capability, 1 status, 2 configure, 3 start, 4 stop, 5 health."""

    def __init__(self, pipe_path):
        self.lock, self.pipe_path, self.restarts = threading.Lock(), pipe_path, 0
        self.reset()

    def reset(self):
        self.ssid, self.hotspot, self.upstream = None, "idle", None
        self.save()

    def restart(self):  # SIGUSR1: what a forced restart of the helper app does to its memory
        with self.lock:
            self.restarts += 1
            self.reset()
        log("helper: restarted")

    def save(self, serving=True):
        save_json("helper.json", {"pid": os.getpid(), "pipe": self.pipe_path, "serving": serving, "installed": True,
                                  "state": "running", "hotspot": self.hotspot, "configured_ssid": self.ssid,
                                  "restarts": self.restarts})

    def handle(self, line):
        try:
            req = json.loads(line)
            if not isinstance(req, dict):
                raise ValueError
        except ValueError:
            return json.dumps({"protocolVersion": 1, "requestId": "", "ok": False, "state": "error", "reason": "bad_request"})
        rid = req.get("requestId") if isinstance(req.get("requestId"), str) else ""
        with self.lock:
            ok, state, extra = self.command(req)
            self.save()
        reply = {"protocolVersion": 1, "requestId": rid, "ok": ok, "state": state, "clientCount": 0}
        reply.update({k: v for k, v in extra.items() if v is not None})  # absent, never null
        log(f"helper: command={req.get('command')} request={rid[:12]} ok={ok} state={state}")
        return json.dumps(reply, ensure_ascii=False)

    def command(self, req):
        if req.get("protocolVersion") != 1:
            return False, "error", {"reason": "gateway_helper_protocol_unsupported"}
        cmd = req.get("command")
        if cmd == 5:
            return True, "running", {}
        if cmd == 0:
            wifi = [n for n in sorted(os.listdir("/sys/class/net")) if os.path.exists(f"/sys/class/net/{n}/wireless")]
            return True, "supported", {"adapterId": wifi[0] if wifi else "simulated-wifi"}
        if cmd == 1:
            return True, self.hotspot, {"profileName": self.ssid}
        if cmd == 2:
            ssid, password = req.get("ssid"), req.get("password")
            if not isinstance(ssid, str) or not ssid.strip() or len(ssid) > 32 or any(ord(c) < 32 for c in ssid):
                return False, self.hotspot, {"reason": "gateway_profile_name_invalid"}
            if not isinstance(password, str) or not 8 <= len(password) <= 63 or \
                    any(not 32 <= ord(c) < 127 for c in password):
                return False, self.hotspot, {"reason": "gateway_passphrase_invalid"}
            self.ssid, self.hotspot = ssid, "configured"
            return True, "configured", {"profileName": ssid}
        if cmd == 3:
            if self.ssid is None:
                return False, self.hotspot, {"reason": "gateway_helper_not_configured"}
            index = req.get("upstreamInterfaceIndex")
            iface = interface_by_index(index) if isinstance(index, int) else None
            if not iface or not iface["up"]:
                return False, self.hotspot, {"reason": "gateway_upstream_unavailable"}
            self.hotspot, self.upstream = "started", iface["name"]
            return True, "started", {"profileName": self.ssid, "adapterId": iface["name"]}
        if cmd == 4:
            self.hotspot, self.upstream = "stopped", None
            return True, "stopped", {"profileName": self.ssid}
        return False, "error", {"reason": "gateway_helper_unknown_command"}


class Agent:
    ACTIVE = ("preparing", "connecting", "switching", "connected", "degraded")

    def __init__(self, engine, connect_delay):
        self.lock, self.engine, self.connect_delay = threading.Lock(), engine, connect_delay
        self.generation = int(load_json("agent.json").get("generation_id", 0))  # survives restarts
        self.status, self.message, self.kill_switch, self.server_id = "idle", None, False, None
        self.process, self.outbound, self.checked_at, self.history = None, None, 0.0, []
        self.attempts = 0
        self.gateway = {"phase": "disabled", "attempt_id": 0, "client_count": 0}
        self.save()

    # -- bookkeeping ----------------------------------------------------------------------------
    def set_status(self, status, message=None):
        if status != self.status:
            self.history = (self.history + [{"time": time.time(), "status": status}])[-50:]
            log(f"agent: tunnel {self.status} -> {status}" + (f" ({message})" if message else ""))
        self.status, self.message = status, message
        if status not in self.ACTIVE and self.gateway["phase"] != "disabled":
            self.gateway = {"phase": "disabled", "attempt_id": self.gateway["attempt_id"], "client_count": 0,
                            "reason": "vpn_tunnel_down"}
        self.save()

    def save(self):
        save_json("agent.json", {"pid": os.getpid(), "generation_id": self.generation, "status": self.status,
                                 "message": self.message, "kill_switch_enabled": self.kill_switch,
                                 "selected_server_id": self.server_id, "gateway": self.gateway,
                                 "engine_pid": self.process.pid if self.process else None, "history": self.history})

    def reply(self, rid, ok, error_code=None, message=None):
        r = {"protocol_version": 1, "request_id": rid, "generation_id": self.generation, "ok": ok,
             "status": self.status}
        if error_code:
            r["error_code"] = error_code
        if message or self.message:
            r["message"] = message or self.message
        r["gateway_status"] = {k: v for k, v in self.gateway.items() if v is not None}
        return json.dumps(r, ensure_ascii=False)

    # -- engine ---------------------------------------------------------------------------------
    def stop_engine(self):
        if self.process and self.process.poll() is None:
            self.process.terminate()
            try:
                self.process.wait(3)
            except subprocess.TimeoutExpired:
                self.process.kill()
                self.process.wait()
        self.process = None

    def engine_tail(self):
        try:
            with open(os.path.join(state_dir(), "agent-engine", "sing-box.log"), encoding="utf-8") as f:
                lines = [l.strip() for l in f if l.strip()]
        except OSError:
            return ""
        bad = [l for l in lines if l.startswith(("FATAL", "ERROR"))]
        return (bad or lines or [""])[-1]

    def start_engine(self, config):
        folder = os.path.join(state_dir(), "agent-engine")
        os.makedirs(folder, exist_ok=True)
        config.setdefault("log", {})["output"] = os.path.join(folder, "sing-box.log")
        path = os.path.join(folder, "sing-box-agent.json")
        with open(path, "w") as f:
            json.dump(config, f)
        open(config["log"]["output"], "w").close()
        try:
            with open(os.path.join(folder, "sing-box-process.log"), "w") as out:
                self.process = subprocess.Popen([self.engine, "run", "-c", path], cwd=folder, stdout=out,
                                                stderr=subprocess.STDOUT, stdin=subprocess.DEVNULL)
        except OSError as e:
            return f"engine_start_failed: {e}"
        time.sleep(self.connect_delay)
        if self.process.poll() is not None:
            self.process = None
            with open(os.path.join(folder, "sing-box-process.log"), encoding="utf-8") as f:
                tail = [l.strip() for l in f if l.strip()]
            return (tail or [self.engine_tail() or "engine_start_failed"])[-1]
        return None

    @staticmethod
    def selected_outbound(config):
        outs = {o.get("tag", ""): o for o in config.get("outbounds", []) if isinstance(o, dict)}
        final = config.get("route", {}).get("final")  # as sing-box: route.final, else the first outbound
        o = outs.get(final) if final else next(iter(outs.values()), None)
        for _ in range(16):
            if not o or o.get("type") not in ("selector", "urltest"):
                break
            o = outs.get(o.get("default") or (o.get("outbounds") or [""])[0])
        if not o or o.get("type") not in PROXY_TYPES:
            usable = [x for x in outs.values() if x.get("type") in PROXY_TYPES]
            o = usable[0] if usable else None
        return o

    def probe(self):
        """connected when the selected server answers on TCP, degraded otherwise."""
        o = self.outbound
        try:
            socket.create_connection((o["server"], int(o["server_port"])), timeout=1.0).close()
            self.set_status("connected")
        except (OSError, ValueError) as e:
            why = "i/o timeout" if isinstance(e, TimeoutError) else f"connect: {(getattr(e, 'strerror', None) or str(e)).lower()}"
            self.set_status("degraded", f"traffic_validation_failed: dial tcp {o['server']}:{o['server_port']}: {why}")
        self.checked_at = time.time()

    # -- commands -------------------------------------------------------------------------------
    def handle(self, line):
        try:
            req = json.loads(line)
            if not isinstance(req, dict):
                raise ValueError
        except ValueError:
            return self.reply("", False, "bad_request", "request is not a JSON object")
        rid = str(req.get("request_id", ""))
        with self.lock:
            if req.get("protocol_version") != 1:
                text = self.reply(rid, False, "protocol_mismatch", "protocol_version 1 expected")
            else:
                text = self.command(req, rid)
        log(f"agent: command={req.get('command')} request={rid[:12]} generation={self.generation} status={self.status}")
        return text

    def command(self, req, rid):
        cmd, gen = req.get("command"), req.get("generation_id", 0)
        if cmd in ("connect", "switch_server", "disconnect", "safe_reset"):
            if not isinstance(gen, int) or gen < self.generation:
                return self.reply(rid, False, "stale_generation", f"generation {gen} is older than {self.generation}")
            self.generation = gen
        if cmd == "status":
            if self.status in ("connected", "degraded"):
                if self.process and self.process.poll() is not None:
                    self.process = None
                    self.set_status("failed", f"sing-box exited: {self.engine_tail() or 'no log'}")
                elif time.time() - self.checked_at > 5:
                    self.probe()
            return self.reply(rid, True)
        if cmd in ("connect", "switch_server"):
            return self.connect(req, rid, cmd == "switch_server")
        if cmd in ("disconnect", "safe_reset"):
            if self.status != "idle":
                self.set_status("disconnecting")
            self.stop_engine()
            self.kill_switch = False  # the kill switch guards a tunnel session; none is left
            if cmd == "safe_reset":
                self.gateway = {"phase": "disabled", "attempt_id": self.gateway["attempt_id"], "client_count": 0}
            self.outbound, self.server_id = None, None
            self.set_status("idle")
            return self.reply(rid, True)
        if cmd == "gateway_status":
            return self.reply(rid, True)
        if cmd == "gateway_enable":
            return self.gateway_enable(req.get("payload"), rid)
        if cmd == "gateway_disable":
            self.gateway = {"phase": "disabled", "attempt_id": self.gateway["attempt_id"], "client_count": 0}
            self.save()
            return self.reply(rid, True)
        return self.reply(rid, False, "unknown_command", f"unknown command {cmd!r}")

    def connect(self, req, rid, switching):
        payload = req.get("payload")
        if not isinstance(payload, dict) or not isinstance(payload.get("runtime_config"), str):
            return self.reply(rid, False, "invalid_payload", "payload.runtime_config is required")
        self.kill_switch = bool(payload.get("kill_switch_enabled", False))
        self.server_id = payload.get("selected_server_id")
        self.set_status("preparing")
        self.stop_engine()
        try:
            config = json.loads(payload["runtime_config"])
            if not isinstance(config, dict):
                raise ValueError("runtime config is not a JSON object")
        except ValueError as e:
            self.set_status("failed", f"sing_box_config_invalid: {e}")
            return self.reply(rid, False, "sing_box_config_invalid")
        self.outbound = self.selected_outbound(config)
        if not self.outbound or not self.outbound.get("server") or not self.outbound.get("server_port"):
            self.set_status("failed", "sing_box_config_invalid: no usable outbound")
            return self.reply(rid, False, "sing_box_config_invalid")
        self.set_status("switching" if switching else "connecting")
        if self.engine:
            error = self.start_engine(config)
            if error:
                code = "sing_box_config_invalid" if "config_invalid" in error else "engine_start_failed"
                self.set_status("failed", error)
                return self.reply(rid, False, code)
        else:
            time.sleep(self.connect_delay)
        self.probe()
        return self.reply(rid, True)

    def gateway_enable(self, p, rid):
        def refuse(code):
            self.gateway["reason"] = code
            self.save()
            return self.reply(rid, False, code)
        if not isinstance(p, dict):
            return refuse("invalid_gateway_payload")
        text = lambda v, n: isinstance(v, str) and v.strip() and len(v) <= n and not any(ord(c) < 32 or 127 <= ord(c) < 160 for c in v)
        index, mode, subnet = p.get("upstream_interface_index"), p.get("downstream_mode"), str(p.get("subnet", ""))
        if not isinstance(index, int) or not 1 <= index <= 65535:
            return refuse("invalid_gateway_interface_index")
        if mode not in ("mobile_hotspot", "internet_connection_sharing"):
            return refuse("invalid_gateway_downstream_mode")
        if not text(p.get("ssid"), 32):
            return refuse("invalid_gateway_ssid")
        ref = p.get("protected_credential_reference")
        if not text(ref, 256) or "vless" in ref.lower():
            return refuse("invalid_gateway_credential_reference")
        if not text(p.get("correlation_id"), 128):
            return refuse("invalid_gateway_correlation_id")
        try:
            net = ipaddress.ip_network(subnet)
            ok = len(subnet) <= 43 and subnet.endswith("/24") and net.subnet_of(ipaddress.ip_network("192.168.0.0/16")) \
                and net.network_address.packed[2] not in (0, 1)
        except ValueError:
            ok = False
        if not ok:
            return refuse("invalid_gateway_subnet")
        if self.status not in ("connected", "degraded"):
            return refuse("gateway_vpn_not_connected")
        iface = interface_by_index(index)
        if not iface or not iface["up"]:
            return refuse("gateway_upstream_unavailable")
        helper = load_json("helper.json")
        if helper.get("serving") and helper.get("configured_ssid") not in (None, p["ssid"]):
            return refuse("gateway_helper_profile_mismatch")
        self.gateway = {"phase": "ready", "attempt_id": self.gateway["attempt_id"] + 1, "upstream_kind": iface["kind"],
                        "downstream_kind": mode, "client_count": 0, "correlation_id": p["correlation_id"]}
        self.save()
        return self.reply(rid, True)


def main():
    ap = argparse.ArgumentParser(description="Agent service and home-gateway helper stand-in (pty pipes).")
    ap.add_argument("--agent-pipe", help="path to create as the agent pipe (symlink to a pty)")
    ap.add_argument("--helper-pipe", help="path to create as the home-gateway helper pipe (symlink to a pty)")
    ap.add_argument("--engine", default=os.path.join(STUBS, "bin", "sing-box.exe"),
                    help="engine started on connect (default: the sing-box stand-in)")
    ap.add_argument("--no-engine", action="store_true", help="do not start an engine; only check the server")
    ap.add_argument("--connect-delay", type=float, default=0.5, help="seconds the tunnel takes to come up")
    args = ap.parse_args()
    if not args.agent_pipe and not args.helper_pipe:
        ap.error("give --agent-pipe and/or --helper-pipe")
    engine = None if args.no_engine or not os.path.isfile(args.engine) else args.engine
    pipes, agent, helper = [], None, None
    if args.agent_pipe:
        agent = Agent(engine, args.connect_delay)
        pipes.append(PtyPipe(args.agent_pipe, agent.handle, "agent"))
    if args.helper_pipe:
        helper = Helper(os.path.abspath(args.helper_pipe))
        pipes.append(PtyPipe(args.helper_pipe, helper.handle, "helper"))
        signal.signal(signal.SIGUSR1, lambda *_: helper.restart())

    def stop(*_):
        for p in pipes:
            p.close()
        if agent:
            agent.stop_engine()
            agent.status = "idle"
            agent.save()
        if helper:
            helper.save(serving=False)
        os._exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    for p in pipes:
        threading.Thread(target=p.serve, daemon=True).start()
        log(f"{p.label}: {p.path} -> a new /dev/pts instance per client")
    print("READY", flush=True)
    while True:
        signal.pause()


if __name__ == "__main__":
    main()
