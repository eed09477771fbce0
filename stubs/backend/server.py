#!/usr/bin/env python3
# Stand-in for the vendor backend REST API that the desktop client calls. This is NOT the real
# service: a small in-memory imitation for local runs and tests (binds 127.0.0.1 only, Python 3.11
# standard library only). Every reply is computed from the in-memory state. Entitlements stay
# refused (payments stay pending, no trial, keys and promo codes are unknown) unless a control
# route under /__stub/ changes them. See README.md next to this file.
"""Usage: python3 stubs/backend/server.py --port 0   (first stdout line: "PORT <n>")"""

import argparse
import base64
import hashlib
import hmac
import json
import math
import re
import secrets
import socket
import sys
import threading
import time
import traceback
import uuid
from dataclasses import dataclass, field
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DAY = 86400
OPTS = argparse.Namespace(token_ttl=3600, refresh_ttl=30 * DAY, gateway_interval=30,
                          inbounds="tun,mixed", mixed_port=0, quiet=False)
BOT_USERNAME = "example_login_bot"
SITE = "https://vendor.example"

def now() -> int:
    return int(time.time())

class ApiError(Exception):
    def __init__(self, status: int, detail: str):
        super().__init__(detail)
        self.status, self.detail = status, detail

def flag_emoji(cc: str) -> str:
    return "".join(chr(0x1F1E6 + ord(c) - ord("A")) for c in cc.upper())

def as_int(value, default: int = 0) -> int:
    try:
        return int(value)
    except (TypeError, ValueError):
        return default

def clean(value):
    """Drops None values (the client decodes a missing key as its default)."""
    if isinstance(value, dict):
        return {k: clean(v) for k, v in value.items() if v is not None}
    if isinstance(value, list):
        return [clean(v) for v in value]
    return value

# ---- Catalogs -----------------------------------------------------------------------------------

# name, country, country_code, city, weight, color, base load %
SERVER_CATALOG = [
    ("DE-1", "Germany", "DE", "Frankfurt", 100, "green", 34.0),
    ("NL-1", "Netherlands", "NL", "Amsterdam", 90, "green", 21.0),
    ("FI-1", "Finland", "FI", "Helsinki", 70, "", 48.0),
    ("US-1", "United States", "US", "New York", 50, "", 62.0),
    ("JP-1", "Japan", "JP", "Tokyo", 0, "blue", 17.0),
]

# code, name, price (kopecks), days, badge, crypto amount (USDT cents)
PLAN_CATALOG = [
    ("month_1", "1 месяц", 29900, 30, None, 399),
    ("month_6", "6 месяцев", 149900, 180, "popular", 1899),
    ("month_12", "12 месяцев", 249900, 365, "value", 2999),
]
PROVIDER_CHANNEL = {"yookassa": "rub", "heleket": "crypto", "card": "card"}

# code, name_ru, name_en, region
COUNTRIES = [
    ("DE", "Германия", "Germany", "europe"), ("NL", "Нидерланды", "Netherlands", "europe"),
    ("FI", "Финляндия", "Finland", "europe"), ("SE", "Швеция", "Sweden", "europe"),
    ("PL", "Польша", "Poland", "europe"), ("CH", "Швейцария", "Switzerland", "europe"),
    ("GB", "Великобритания", "United Kingdom", "europe"), ("TR", "Турция", "Turkey", "europe"),
    ("US", "США", "United States", "america"), ("CA", "Канада", "Canada", "america"),
    ("JP", "Япония", "Japan", "asia"), ("SG", "Сингапур", "Singapore", "asia"),
    ("KR", "Южная Корея", "South Korea", "asia"), ("AE", "ОАЭ", "UAE", "asia"),
]
COUNTRY_CODES = {c[0] for c in COUNTRIES}

# code, metric, target, reward xp, title ru/en, description ru/en, unit ru/en
ACHIEVEMENTS = [
    ("first_login", "logins", 1, 50, "Первый вход", "First sign-in",
     "Войдите в приложение.", "Sign in to the app.", "вход", "sign-in"),
    ("first_vote", "votes", 1, 30, "Голос услышан", "Voice heard",
     "Проголосуйте за страну для новых серверов.", "Vote for a country for new servers.", "голос", "vote"),
    ("nickname", "nickname_set", 1, 20, "Имя в клубе", "Club name",
     "Задайте никнейм в профиле клуба.", "Set a nickname in the club profile.", "", ""),
    ("first_ticket", "tickets", 1, 20, "На связи", "In touch",
     "Создайте обращение в поддержку.", "Open a support ticket.", "обращение", "ticket"),
    ("telegram_linked", "telegram_linked", 1, 40, "Telegram", "Telegram",
     "Привяжите Telegram к аккаунту.", "Link Telegram to the account.", "", ""),
    ("first_payment", "paid_payments", 1, 100, "Опора проекта", "Supporter",
     "Оплатите подписку.", "Pay for a subscription.", "платёж", "payment"),
]

# kind -> [(id, level that unlocks it (None: only an event reward does), title ru, title en)]
COSMETICS = {
    "avatars": [("starter_dragon", 1, "Юный дракон", "Young dragon"),
                ("ember_dragon", 2, "Огненный дракон", "Ember dragon"),
                ("frost_dragon", 3, "Ледяной дракон", "Frost dragon"),
                ("season_dragon", None, "Сезонный дракон", "Season dragon")],
    "badges": [("badge_newcomer", 1, "Новичок", "Newcomer"), ("badge_veteran", 3, "Ветеран", "Veteran")],
    "frames": [("frame_plain", 1, "Простая рамка", "Plain frame"),
               ("frame_gold", 5, "Золотая рамка", "Gold frame")],
    "level_frames": [("level_frame_basic", 1, "Базовая", "Basic"),
                     ("level_frame_bronze", 3, "Бронзовая", "Bronze")],
    "statuses": [("newcomer", 1, "Новичок", "Newcomer"), ("member", 2, "Участник клуба", "Club member"),
                 ("veteran", 5, "Ветеран клуба", "Club veteran")],
}

# LiveOps content: key -> (title ru, body ru, title en, body en); bodies may use {params}
CONTENT = {
    "season.spring": ("Весенний сезон", "Выполняйте задания клуба и собирайте очки сезона.",
                      "Spring season", "Complete club quests and collect season points."),
    "campaign.welcome_week": ("Неделя новичка", "Первые шаги в клубе приносят очки сезона.",
                              "Welcome week", "Your first steps in the club earn season points."),
    "quest.vote": ("Голос за страну", "Проголосуйте за страну для новых серверов.",
                   "Cast a vote", "Vote for a country for new servers."),
    "quest.nickname": ("Представьтесь", "Задайте никнейм в профиле клуба.",
                       "Introduce yourself", "Set a nickname in the club profile."),
    "quest.read_inbox": ("Почта клуба", "Прочитайте два сообщения во входящих.",
                         "Club mail", "Read two inbox messages."),
    "quest.support": ("Обратная связь", "Напишите в поддержку.", "Feedback", "Write to support."),
    "tier.xp": ("{amount} XP", "Награда за {threshold} очков сезона.",
                "{amount} XP", "Reward for {threshold} season points."),
    "tier.avatar": ("Сезонный аватар", "Награда за {threshold} очков сезона.",
                    "Season avatar", "Reward for {threshold} season points."),
    "inbox.welcome": ("Добро пожаловать в клуб", "Здесь появляются события клуба и награды.",
                      "Welcome to the club", "Club events and rewards show up here."),
    "inbox.welcome_gift": ("Подарок новичку", "Заберите {amount} XP за регистрацию.",
                           "Welcome gift", "Claim {amount} XP for joining."),
    "inbox.payment_succeeded": ("Оплата получена", "Подписка «{plan}» продлена на {days} дн.",
                                "Payment received", "Subscription \"{plan}\" extended by {days} days."),
}

# quest id -> (content key, metric, target, season points)
QUESTS = {"q-vote": ("quest.vote", "votes", 1, 50), "q-nickname": ("quest.nickname", "nickname_set", 1, 50),
          "q-read": ("quest.read_inbox", "inbox_read", 2, 30), "q-support": ("quest.support", "tickets", 1, 20)}
# threshold -> (content key, reward type, amount, item id)
TIERS = {50: ("tier.xp", "xp", 25, None), 100: ("tier.xp", "xp", 50, None),
         150: ("tier.avatar", "cosmetic", None, "season_dragon")}

def presentation(key: str, locale: str, **params) -> dict:
    t_ru, b_ru, t_en, b_en = CONTENT[key]
    title, body = (t_ru, b_ru) if locale == "ru" else (t_en, b_en)
    return {"locale": locale, "revision": "1", "title": title.format(**params), "body": body.format(**params)}

# ---- State --------------------------------------------------------------------------------------

@dataclass
class Subscription:
    plan_code: str
    starts_ts: int
    ends_ts: int
    auto_renew: bool = False
    payment_method_title: str | None = None
    source: str = "payment"

@dataclass
class InboxItem:
    id: str
    content_key: str
    created_ts: int
    params: dict = field(default_factory=dict)
    expires_ts: int | None = None
    read_ts: int | None = None
    reward: dict | None = None  # {id, reward_type, amount, item_id, claim_ends_ts, claimed_ts}

@dataclass
class Account:
    id: int
    created_ts: int
    login: str | None = None
    email: str | None = None
    password_hash: str | None = None
    display_name: str | None = None
    google_sub: str | None = None
    telegram_id: int | None = None
    telegram_username: str | None = None
    deleted: bool = False
    vpn_uuid: str = field(default_factory=lambda: str(uuid.uuid4()))
    sub_token: str = field(default_factory=lambda: secrets.token_hex(12))
    vpn_synced_ts: int | None = None
    selected_server_id: int | None = None
    sub: Subscription | None = None
    logins: int = 0
    # club
    profile: dict = field(default_factory=lambda: {
        "nickname": "", "country": None, "language": "ru", "public_profile_enabled": False,
        "show_in_referral_leaderboard": True, "avatar_enabled": True, "avatar_badge_enabled": True,
        "profile_frame_enabled": True, "status_enabled": True, "level_frame_enabled": False,
        "avatar_id": "starter_dragon", "avatar_badge_id": "", "profile_frame_id": "",
        "level_frame_id": "", "selected_status_id": None})
    xp_events: list = field(default_factory=list)
    vote: str | None = None
    claimed_achievements: dict = field(default_factory=dict)
    tg_check_ts: int = 0
    granted: set = field(default_factory=set)
    club_revision: int = 1
    # liveops
    opt_in: bool = True
    inbox: list = field(default_factory=list)
    tier_claims: dict = field(default_factory=dict)

    @property
    def vpn_username(self) -> str:
        return f"u{self.id}_{self.vpn_uuid[:8]}"

    @property
    def name(self) -> str:
        return (self.display_name or self.login or self.telegram_username
                or (self.email or "").split("@")[0] or f"user{self.id}")

@dataclass
class Session:
    token: str
    account_id: int
    issued_ts: int
    access_exp: int
    refresh_exp: int
    revoked: bool = False
    successor: str | None = None
    rotated_ts: int = 0

@dataclass
class Payment:
    id: str
    account_id: int
    plan_code: str
    provider: str
    amount: int
    currency: str
    checkout_url: str
    created_ts: int
    status: str = "pending"
    paid_ts: int | None = None

@dataclass
class Ticket:
    id: int
    account_id: int
    topic: str
    subject: str
    platform: str
    created_at: int
    updated_at: int
    meta: dict  # app version, language, server id, diagnostics: kept, not shown
    status: str = "open"
    messages: list = field(default_factory=list)

@dataclass
class Code:
    code: str
    purpose: str  # login | link
    expires_ts: int
    account_id: int | None = None
    status: str = "pending"  # pending | confirmed | linked | merge_required
    token: str | None = None

@dataclass
class Grant:
    current_id: int
    other_id: int
    telegram_id: int
    telegram_username: str | None
    expires_ts: int
    active: bool = True

@dataclass
class Lease:
    lease_id: str
    account_id: int
    hash: str
    expires_ts: int

class ProbeServer:
    """One VPN server of the catalog, with a TCP listener standing in for its endpoint."""

    def __init__(self, sid, name, country, cc, city, weight, color, load, host):
        self.id, self.name, self.country, self.country_code, self.city = sid, name, country, cc, city
        self.weight, self.color, self.base_load, self.is_active = weight, color, load, True
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        try:
            self.sock.bind((host, 0))
        except OSError:  # only 127.0.0.1 can be bound here: all servers share one host
            self.sock.bind(("127.0.0.1", 0))
        self.sock.listen(64)
        self.host, self.port = self.sock.getsockname()
        threading.Thread(target=self._accept, daemon=True).start()

    def _accept(self):
        while True:
            try:
                conn, _ = self.sock.accept()
                conn.close()
            except OSError:
                return

    @property
    def tag(self) -> str:
        return f"srv-{self.id}"

class State:
    def __init__(self):
        self.lock = threading.RLock()
        self.accounts: dict[int, Account] = {}
        self.sessions: dict[str, Session] = {}
        self.codes: dict[str, Code] = {}
        self.payments: dict[str, Payment] = {}
        self.tickets: dict[int, Ticket] = {}
        self.grants: dict[int, Grant] = {}
        self.leases: dict[int, Lease] = {}
        self.seq = {"account": 100, "ticket": 1000, "message": 0}
        self.started = now()
        self.servers = [ProbeServer(i + 1, *row, host=f"127.0.0.{11 + i}")
                        for i, row in enumerate(SERVER_CATALOG)]
        self.plans = {}
        for code, name, price, days, badge, crypto in PLAN_CATALOG:
            meta = {"rub_enabled": "true", "rub_amount_minor": str(price), "rub_currency": "RUB",
                    "crypto_enabled": "true", "crypto_amount_minor": str(crypto), "crypto_currency": "USDT",
                    "crypto_title_ru": "Криптовалюта (USDT)", "card_enabled": "false"}
            if badge:
                meta["badge"] = badge
            self.plans[code] = {"code": code, "name": name, "price_cents": price, "duration_days": days,
                                "device_limit": 5, "traffic_limit_gb": 0, "is_active": True,
                                "description": f"Доступ ко всем серверам на {days} дн.", "metadata": meta}

    def next(self, kind: str) -> int:
        self.seq[kind] += 1
        return self.seq[kind]

S: State = None  # created in main()

# ---- Helpers: accounts, tokens, subscription ----------------------------------------------------

def hash_password(password: str) -> str:
    salt = secrets.token_bytes(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 60000)
    return f"pbkdf2_sha256$60000${salt.hex()}${digest.hex()}"

def check_password(password: str, stored: str | None) -> bool:
    if not stored:
        return False
    _, iters, salt, digest = stored.split("$")
    got = hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), int(iters))
    return hmac.compare_digest(got.hex(), digest)

def live_accounts():
    return [a for a in S.accounts.values() if not a.deleted]

def find_account(**match) -> Account | None:
    if any(v in (None, "") for v in match.values()):
        return None
    for a in live_accounts():
        if all((getattr(a, k) or "").lower() == v.lower() if isinstance(v, str) else getattr(a, k) == v
               for k, v in match.items()):
            return a
    return None

def create_account(**fields) -> Account:
    acc = Account(id=S.next("account"), created_ts=now(), **fields)
    S.accounts[acc.id] = acc
    acc.inbox.append(InboxItem(f"in-{acc.id}-1", "inbox.welcome", acc.created_ts))
    acc.inbox.append(InboxItem(f"in-{acc.id}-2", "inbox.welcome_gift", acc.created_ts, {"amount": 50},
                               reward={"id": f"rw-{acc.id}-2", "reward_type": "xp", "amount": 50,
                                       "claim_ends_ts": acc.created_ts + 14 * DAY}))
    return acc

def issue_token(acc: Account) -> str:
    token = secrets.token_urlsafe(32)
    t = now()
    S.sessions[token] = Session(token, acc.id, t, t + OPTS.token_ttl, t + OPTS.refresh_ttl)
    return token

def revoke_all(acc: Account):
    for s in S.sessions.values():
        if s.account_id == acc.id:
            s.revoked = True

def login_reply(acc: Account) -> dict:
    acc.logins += 1
    return {"token": issue_token(acc), "user": user_dto(acc)}

def sub_active(acc: Account) -> bool:
    return acc.sub is not None and acc.sub.ends_ts > now()

def require_active(acc: Account):
    if not sub_active(acc):
        raise ApiError(403, "active_subscription_required")

def days_left(acc: Account) -> int:
    return max(0, math.ceil((acc.sub.ends_ts - now()) / DAY)) if acc.sub else 0

def user_dto(acc: Account) -> dict:
    return {"id": acc.id, "email": acc.email, "login": acc.login, "display_name": acc.name, "role": "user",
            "status": "active", "telegram_id": acc.telegram_id, "telegram_username": acc.telegram_username,
            "google_linked": acc.google_sub is not None}

def subscription_dto(acc: Account) -> dict | None:
    if acc.sub is None:
        return None
    plan = S.plans.get(acc.sub.plan_code, {})
    return {"plan_code": acc.sub.plan_code, "plan_name": plan.get("name"),
            "status": "active" if sub_active(acc) else "expired", "starts_at": acc.sub.starts_ts,
            "ends_at": acc.sub.ends_ts, "days_left": days_left(acc), "auto_renew": acc.sub.auto_renew,
            "vpn_enabled": sub_active(acc)}

def active_servers():
    return [s for s in S.servers if s.is_active]

def server_by_id(sid) -> ProbeServer | None:
    return next((s for s in S.servers if s.id == sid), None)

def server_load(srv: ProbeServer) -> float:
    chosen = sum(1 for a in live_accounts() if a.selected_server_id == srv.id)
    return round(min(95.0, srv.base_load + 7.0 * chosen), 1)

def recommended_server() -> ProbeServer | None:
    pool = active_servers()
    public = [s for s in pool if s.weight > 0] or pool
    return min(public, key=server_load) if public else None

def effective_server(acc: Account) -> ProbeServer | None:
    srv = server_by_id(acc.selected_server_id)
    return srv if srv and srv.is_active else recommended_server()

def server_dto(srv: ProbeServer | None, acc: Account | None = None) -> dict | None:
    if srv is None:
        return None
    rec = recommended_server()
    return {"id": srv.id, "name": srv.name, "country": srv.country, "country_code": srv.country_code,
            "city": srv.city, "flag": flag_emoji(srv.country_code), "host": srv.host, "port": srv.port,
            "inbound_tag": f"vless-{srv.name.lower()}", "is_main": srv.id == 1, "is_active": srv.is_active,
            "is_selected": acc is not None and acc.selected_server_id == srv.id,
            "is_recommended": rec is not None and rec.id == srv.id, "load_percent": round(server_load(srv) / 100, 3),
            "weight": srv.weight, "color": srv.color}

def subscription_url(acc: Account) -> str:
    return f"{SITE}/sub/{acc.sub_token}"

def vless_url(acc: Account, srv: ProbeServer) -> str:
    return (f"vless://{acc.vpn_uuid}@{srv.host}:{srv.port}?security=reality&type=tcp&flow=xtls-rprx-vision"
            f"&sni=www.example.com&fp=chrome&pbk={reality_key(srv)}&sid={srv.id:04x}#{srv.name}")

def reality_key(srv: ProbeServer) -> str:
    raw = hashlib.sha256(f"reality-{srv.id}".encode()).digest()
    return base64.urlsafe_b64encode(raw).decode().rstrip("=")

def vpn_dto(acc: Account) -> dict:
    active = sub_active(acc)
    srv = effective_server(acc)
    return {"status": "active" if active else ("expired" if acc.sub else "missing"),
            "vpn_username": acc.vpn_username,
            "subscription_url": subscription_url(acc) if active else None,
            "vless_url": vless_url(acc, srv) if active and srv else None,
            "qr_payload": subscription_url(acc) if active else None,
            "expires_at": acc.sub.ends_ts if acc.sub else None, "last_synced_at": acc.vpn_synced_ts}

def link_dto(acc: Account) -> dict:
    require_active(acc)
    srv = effective_server(acc)
    if srv is None:
        raise ApiError(404, "vless_link_not_found")
    return {"subscription_url": subscription_url(acc), "vless_url": vless_url(acc, srv),
            "qr_payload": subscription_url(acc)}

def singbox_config(acc: Account) -> str:
    require_active(acc)
    servers = active_servers()
    if not servers:
        raise ApiError(409, "no_valid_outbounds")
    tags = [s.tag for s in servers]
    vless = [{"type": "vless", "tag": s.tag, "server": s.host, "server_port": s.port, "uuid": acc.vpn_uuid,
              "flow": "xtls-rprx-vision", "packet_encoding": "xudp",
              "tls": {"enabled": True, "server_name": "www.example.com",
                      "utls": {"enabled": True, "fingerprint": "chrome"},
                      "reality": {"enabled": True, "public_key": reality_key(s), "short_id": f"{s.id:04x}"}}}
             for s in servers]
    inbounds = []
    kinds = {k.strip() for k in OPTS.inbounds.split(",")}
    if "tun" in kinds:
        inbounds.append({"type": "tun", "tag": "tun-in", "address": ["172.19.0.1/30"], "mtu": 9000,
                         "auto_route": True, "strict_route": True, "stack": "mixed"})
    if "mixed" in kinds:
        inbounds.append({"type": "mixed", "tag": "mixed-in", "listen": "127.0.0.1",
                         "listen_port": OPTS.mixed_port})
    config = {
        "log": {"level": "info", "timestamp": True},
        "dns": {"servers": [{"tag": "remote-dns", "type": "https", "server": "1.1.1.1", "detour": "proxy"},
                            {"tag": "local-dns", "type": "local"}],
                "final": "remote-dns", "strategy": "ipv4_only"},
        "inbounds": inbounds,
        "outbounds": [{"type": "selector", "tag": "proxy", "outbounds": ["auto"] + tags,
                       "default": effective_server(acc).tag},
                      {"type": "urltest", "tag": "auto", "outbounds": tags,
                       "url": "https://www.gstatic.com/generate_204", "interval": "3m"},
                      *vless, {"type": "direct", "tag": "direct"}],
        "route": {"rules": [{"action": "sniff"}, {"protocol": "dns", "action": "hijack-dns"},
                            {"ip_is_private": True, "outbound": "direct"}],
                  "final": "proxy", "auto_detect_interface": True, "default_domain_resolver": "local-dns"},
    }
    return json.dumps(config, ensure_ascii=False, indent=2)

def probe_ok(srv: ProbeServer) -> bool:
    try:
        with socket.create_connection((srv.host, srv.port), timeout=0.5):
            return True
    except OSError:
        return False

# ---- Helpers: club and liveops ------------------------------------------------------------------

def xp_total(acc: Account, since: int = 0) -> int:
    return sum(e["delta_xp"] for e in acc.xp_events if e["event_ts"] >= since)

def add_xp(acc: Account, source: str, delta: int, title_ru: str, title_en: str):
    acc.xp_events.append({"event_key": f"{source}:{len(acc.xp_events) + 1}", "source_code": source,
                          "category": source.split("_")[0], "title_ru": title_ru, "title_en": title_en,
                          "delta_xp": delta, "event_ts": now(), "status": "applied"})
    acc.club_revision += 1

def level_of(xp: int) -> int:
    return 1 + xp // 100

def paid_payments(acc: Account) -> list:
    return [p for p in S.payments.values() if p.account_id == acc.id and p.status == "succeeded"]

def metrics(acc: Account) -> dict:
    return {"logins": acc.logins, "votes": 1 if acc.vote else 0,
            "nickname_set": 1 if acc.profile["nickname"] else 0,
            "tickets": sum(1 for t in S.tickets.values() if t.account_id == acc.id),
            "telegram_linked": 1 if acc.telegram_id else 0, "paid_payments": len(paid_payments(acc)),
            "level": level_of(xp_total(acc)), "inbox_read": sum(1 for i in acc.inbox if i.read_ts)}

def cosmetic_options(acc: Account, kind: str, selected: str | None) -> list:
    level = level_of(xp_total(acc))
    out = []
    for item_id, min_level, t_ru, t_en in COSMETICS[kind]:
        unlocked = item_id in acc.granted or (min_level is not None and level >= min_level)
        reqs = [{"label_ru": "Уровень", "label_en": "Level", "current": level, "target": min_level,
                 "done": unlocked}] if min_level and min_level > 1 else []
        out.append({"id": item_id, "unlocked": unlocked, "selected": item_id == selected,
                    "unlock_rule": f"level:{min_level}" if min_level else "event_reward", "token": item_id,
                    "title_ru": t_ru, "title_en": t_en, "unlock_requirements": reqs,
                    "rarity": "common" if min_level == 1 else "rare"})
    return out

def is_unlocked(acc: Account, kind: str, item_id: str) -> bool:
    return any(o["id"] == item_id and o["unlocked"] for o in cosmetic_options(acc, kind, None))

def achievements(acc: Account, m: dict) -> list:
    out = []
    for i, (code, metric, target, xp, t_ru, t_en, d_ru, d_en, u_ru, u_en) in enumerate(ACHIEVEMENTS):
        cur = m.get(metric, 0)
        unlocked, claimed_ts = cur >= target, acc.claimed_achievements.get(code, 0)
        state = "claimed" if claimed_ts else ("claimable" if unlocked else "locked")
        out.append({"code": code, "state": state, "unlocked": unlocked, "claimable": state == "claimable",
                    "claimed": bool(claimed_ts), "title_ru": t_ru, "title_en": t_en, "description_ru": d_ru,
                    "description_en": d_en, "reward_xp": xp, "progress_percent": min(100, cur * 100 // target),
                    "kind": "metric", "claim_mode": "claim", "token": code, "reward_type": "xp",
                    "sort_order": i, "metric_key": metric, "current": min(cur, target), "target": target,
                    "unit_ru": u_ru, "unit_en": u_en, "claimed_ts": claimed_ts,
                    "share_card": {"title_ru": t_ru, "title_en": t_en, "text_ru": d_ru, "text_en": d_en,
                                   "referral_link": ref_link(acc)}})
    return out

def ref_code(acc: Account) -> str:
    return hashlib.sha256(f"ref-{acc.id}-{acc.created_ts}".encode()).hexdigest()[:8].upper()

def ref_link(acc: Account) -> str:
    return f"https://t.me/{BOT_USERNAME}?start=ref_{ref_code(acc)}"

def public_id(acc: Account) -> str:
    return "p" + hashlib.sha256(f"public-{acc.id}".encode()).hexdigest()[:10]

def club_status(acc: Account) -> dict:
    chosen = acc.profile["selected_status_id"]
    manual = bool(chosen) and is_unlocked(acc, "statuses", chosen)
    code = chosen if manual else [o["id"] for o in cosmetic_options(acc, "statuses", None) if o["unlocked"]][-1]
    row = next(r for r in COSMETICS["statuses"] if r[0] == code)
    return {"code": code, "token": code, "title_ru": row[2], "title_en": row[3], "unlock_rule": f"level:{row[1]}",
            "source": "manual" if manual else "automatic"}

def club_dashboard(acc: Account) -> dict:
    m = metrics(acc)
    xp = xp_total(acc)
    level = m["level"]
    start, nxt = (level - 1) * 100, level * 100
    p = acc.profile
    counts = {}
    paid_counts = {}
    for a in live_accounts():
        if a.vote:
            counts[a.vote] = counts.get(a.vote, 0) + 1
            if sub_active(a):
                paid_counts[a.vote] = paid_counts.get(a.vote, 0) + 1
    countries = [{"country_code": cc, "flag_emoji": flag_emoji(cc), "name_ru": ru, "name_en": en,
                  "region": region, "sort_order": i, "all_vote_count": counts.get(cc, 0),
                  "paid_vote_count": paid_counts.get(cc, 0), "is_selected": acc.vote == cc}
                 for i, (cc, ru, en, region) in enumerate(COUNTRIES)]
    ach = achievements(acc, m)
    tg_linked = acc.telegram_id is not None
    return {
        "ok": True,
        "profile": {**p, "requires_nickname": not p["nickname"], "public_id": public_id(acc),
                    "public_profile_url": f"{SITE}/u/{public_id(acc)}"},
        "status": club_status(acc),
        "stats": {"xp_total": xp, "level": level, "level_progress_percent": xp - start,  # 100 XP a level
                  "xp_to_next_level": nxt - xp, "level_xp_start": start, "next_level_xp": nxt,
                  "xp_into_level": xp - start, "invited_friends": 0, "bonus_days_total": 0,
                  "referral_link": ref_link(acc), "referral_code": ref_code(acc),
                  "rewards_count": len(acc.claimed_achievements) + len(acc.tier_claims)
                  + sum(1 for i in acc.inbox if i.reward and i.reward.get("claimed_ts")),
                  "days_with_us": (now() - acc.created_ts) // DAY,
                  "purchased_days_total": sum(S.plans[p_.plan_code]["duration_days"] for p_ in paid_payments(acc)),
                  "subscription_days_left": days_left(acc), "xp_today": xp_total(acc, now() - now() % DAY),
                  "club_xp_history_total_count": len(acc.xp_events),
                  "club_xp_history": list(reversed(acc.xp_events))[:20]},
        "voting": {"total_votes": sum(counts.values()), "selected_country_code": acc.vote,
                   "countries": countries,
                   "profile_countries": [c for c in countries if c["country_code"] == p["country"]]},
        "achievements": ach,
        "achievement_summary": {"total_count": len(ach), "unlocked_count": sum(a["unlocked"] for a in ach),
                                "claimable_count": sum(a["claimable"] for a in ach),
                                "claimed_count": sum(a["claimed"] for a in ach),
                                "locked_count": sum(not a["unlocked"] for a in ach)},
        "telegram_community": {"status": ("not_joined" if tg_linked else "telegram_not_linked")
                               if acc.tg_check_ts else "not_checked",
                               "telegram_linked": tg_linked, "telegram_user_id": acc.telegram_id or 0,
                               "group_status": "left" if acc.tg_check_ts and tg_linked else "",
                               "chat_status": "left" if acc.tg_check_ts and tg_linked else "",
                               "checked_ts": acc.tg_check_ts, "bot_ready": False},
        "club_access_enabled": True,
        "signals": {"has_active_subscription": sub_active(acc), "votes_count": m["votes"],
                    "feedback_reports": m["tickets"]},
        "avatars": cosmetic_options(acc, "avatars", p["avatar_id"]),
        "badges": cosmetic_options(acc, "badges", p["avatar_badge_id"]),
        "frames": cosmetic_options(acc, "frames", p["profile_frame_id"]),
        "level_frames": cosmetic_options(acc, "level_frames", p["level_frame_id"]),
        "statuses": cosmetic_options(acc, "statuses", p["selected_status_id"]),
        "modules": [], "is_admin_preview_enabled": False, "share_profile_state": "coming_soon",
    }

def season_bounds() -> tuple[int, int]:
    return S.started - 7 * DAY, S.started + 30 * DAY

def season_points(acc: Account) -> int:
    m = metrics(acc)
    return sum(pts for _, metric, target, pts in QUESTS.values() if m.get(metric, 0) >= target)

def tier_dto(acc: Account, threshold: int, locale: str, points: int) -> dict:
    key, rtype, amount, item = TIERS[threshold]
    state = "claimed" if threshold in acc.tier_claims else ("claimable" if points >= threshold else "locked")
    return {"threshold_points": threshold, "content_key": key, "reward_type": rtype, "state": state,
            "presentation": presentation(key, locale, amount=amount, threshold=threshold),
            "reward_id": f"tier-{threshold}", "amount": amount, "item_id": item,
            "cosmetic_kind": "avatar" if item else None, "remaining_points": max(0, threshold - points)}

def reward_state(item: InboxItem) -> str:
    r = item.reward
    return "claimed" if r.get("claimed_ts") else ("expired" if r["claim_ends_ts"] <= now() else "claimable")

def reward_dto(item: InboxItem, locale: str) -> dict:
    r = item.reward
    return {"id": r["id"], "content_key": item.content_key, "state": reward_state(item),
            "reward_type": r["reward_type"], "claim_ends_ts": r["claim_ends_ts"], "amount": r.get("amount"),
            "item_id": r.get("item_id"), "presentation": presentation(item.content_key, locale, **item.params)}

def inbox_dto(item: InboxItem, locale: str) -> dict:
    expired = item.expires_ts is not None and item.expires_ts <= now()
    return {"id": item.id, "content_key": item.content_key, "content_revision": "1", "destination": "inbox",
            "state": "read" if item.read_ts else "unread", "expires_ts": item.expires_ts,
            "read_ts": item.read_ts, "created_ts": item.created_ts, "expired": expired,
            "presentation": presentation(item.content_key, locale, **item.params),
            "reward": reward_dto(item, locale) if item.reward else None}

def unread_count(acc: Account) -> int:
    return sum(1 for i in acc.inbox if not i.read_ts and not (i.expires_ts and i.expires_ts <= now()))

def locale_of(r) -> str:
    return "ru" if (r.query.get("locale") or "ru").lower() == "ru" else "en"

# ---- Routing ------------------------------------------------------------------------------------

ROUTES = []

def route(method: str, pattern: str, auth: bool = True):
    rx = re.compile("^" + re.sub(r"\{(\w+)\}", r"(?P<\1>[^/]+)", pattern) + "$")

    def deco(fn):
        ROUTES.append((method, rx, auth, fn))
        return fn
    return deco

class Req:
    def __init__(self, method, path, query, body, headers, client_ip):
        self.method, self.path, self.query, self.body = method, path, query, body
        self.headers, self.client_ip = headers, client_ip
        self.params, self.account, self.token = {}, None, None

    def arg(self, *names, default="") -> str:
        for n in names:
            v = self.body.get(n)
            if v is not None:
                return str(v).strip()
        return default

    def bearer(self) -> str | None:
        h = self.headers.get("Authorization") or ""
        return h[7:].strip() if h.lower().startswith("bearer ") else None

def authenticate(r: Req) -> Account:
    token = r.bearer()
    sess = S.sessions.get(token) if token else None
    if not sess or sess.revoked or now() >= sess.access_exp:
        raise ApiError(401, "not_authenticated")
    acc = S.accounts.get(sess.account_id)
    if not acc or acc.deleted:
        raise ApiError(401, "not_authenticated")
    r.token = token
    return acc

def dispatch(r: Req) -> tuple[int, object]:
    path_allowed = False
    for method, rx, auth, fn in ROUTES:
        m = rx.match(r.path)
        if not m:
            continue
        path_allowed = True
        if method != r.method:
            continue
        r.params = {k: unquote(v) for k, v in m.groupdict().items()}
        with S.lock:
            if auth:
                r.account = authenticate(r)
            result = fn(r)
        return (200, result) if not isinstance(result, tuple) else result
    raise ApiError(405, "method_not_allowed") if path_allowed else ApiError(404, "not_found")

# ---- Auth ---------------------------------------------------------------------------------------

LOGIN_RE = re.compile(r"^[A-Za-z0-9_.-]{3,32}$")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")

def validate_identity(login: str, email: str | None, password: str, exclude: Account | None,
                      email_taken_code: str = "email_already_exists"):
    if not LOGIN_RE.match(login):
        raise ApiError(422, "invalid_login")
    if email is not None and not EMAIL_RE.match(email):
        raise ApiError(422, "invalid_email")
    if len(password) < 6:
        raise ApiError(422, "weak_password")
    other = find_account(login=login)
    if other and other is not exclude:
        raise ApiError(409, "login_already_exists")
    other = find_account(email=email) if email else None
    if other and other is not exclude:
        raise ApiError(409, email_taken_code)

@route("POST", "/v1/desktop/auth/password/login", auth=False)
def password_login(r):
    login, password = r.arg("login"), str(r.body.get("password") or "")
    acc = find_account(login=login) or (find_account(email=login) if "@" in login else None)
    if not login or not acc or not check_password(password, acc.password_hash):
        raise ApiError(401, "invalid_credentials")
    return login_reply(acc)

@route("POST", "/v1/desktop/auth/password/register", auth=False)
def password_register(r):
    login, email, password = r.arg("login"), r.arg("email") or None, str(r.body.get("password") or "")
    validate_identity(login, email, password, None)
    acc = create_account(login=login, email=email, password_hash=hash_password(password))
    return login_reply(acc)

def google_identity(value: str) -> str:
    """Google is not reachable here: the credential or code maps to a fixed identity by its hash."""
    return "g" + hashlib.sha256(value.encode()).hexdigest()[:20]

def google_login_account(sub: str) -> dict:
    return login_reply(find_account(google_sub=sub) or create_account(google_sub=sub))

@route("POST", "/v1/desktop/auth/google/login", auth=False)
def google_login(r):
    credential = r.arg("credential")
    if not credential:
        raise ApiError(401, "google_token_invalid")
    return google_login_account(google_identity(credential))

@route("POST", "/v1/desktop/auth/google/code-login", auth=False)
def google_code_login(r):
    code, redirect, verifier, state = (r.arg(k) for k in ("code", "redirect_uri", "code_verifier", "state"))
    if not (code and state and 43 <= len(verifier) <= 128
            and re.match(r"^http://(127\.0\.0\.1|localhost|\[::1\])(:\d+)?/", redirect)):
        raise ApiError(400, "google_code_exchange_failed:invalid_request")
    return google_login_account(google_identity(code))

def new_code(purpose: str, ttl, account_id=None) -> dict:
    ttl = max(30, min(as_int(ttl, 180), 900))
    code = Code(secrets.token_hex(4).upper(), purpose, now() + ttl, account_id)
    S.codes[code.code] = code
    prefix = "mobile" if purpose == "login" else "link"
    return {"code": code.code, "expires_at": code.expires_ts, "status": "pending",
            "deep_link": f"https://t.me/{BOT_USERNAME}?start={prefix}_{code.code}", "bot_username": BOT_USERNAME}

def code_status(code: Code) -> str:  # a confirmed login code hands out its token until the code's TTL ends
    return "expired" if code.status in ("pending", "confirmed") and code.expires_ts <= now() else code.status

@route("POST", "/v1/desktop/auth/telegram/login-code", auth=False)
def telegram_login_code(r):
    return new_code("login", r.body.get("ttl_seconds"))

@route("GET", "/v1/desktop/auth/telegram/login-status", auth=False)
def telegram_login_status(r):
    code = S.codes.get((r.query.get("code") or "").strip().upper())
    if code is None or code.purpose != "login":
        raise ApiError(404, "telegram_login_not_found")
    status = code_status(code)
    acc = S.accounts.get(code.account_id) if code.account_id else None
    done = status == "confirmed"
    return {"status": status, "expires_at": code.expires_ts, "token": code.token if done else None,
            "user": user_dto(acc) if acc and done else None}

@route("POST", "/v1/mobile/auth/telegram/link-code")
def telegram_link_code(r):
    return new_code("link", r.body.get("ttl_seconds") or 900, r.account.id)

@route("GET", "/v1/mobile/auth/telegram/status")
def telegram_link_status(r):
    code = S.codes.get((r.query.get("code") or "").strip().upper())
    if code is None or code.purpose != "link" or code.account_id != r.account.id:
        raise ApiError(404, "telegram_login_not_found")
    status = code_status(code)
    return {"linked": status == "linked", "telegram_id": r.account.telegram_id,
            "telegram_username": r.account.telegram_username, "link_status": status,
            "expires_at": code.expires_ts}

@route("POST", "/v1/desktop/auth/logout")
def logout(r):
    S.sessions[r.token].revoked = True
    return {"ok": True}

@route("POST", "/v1/desktop/auth/refresh", auth=False)
def refresh(r):
    sess = S.sessions.get(r.bearer() or "")
    t = now()
    if sess and sess.successor and t - sess.rotated_ts <= 60:
        # Parallel requests that all saw the old token get the same successor for a minute.
        nxt = S.sessions.get(sess.successor)
        if nxt and not nxt.revoked:
            return {"token": nxt.token, "user": user_dto(S.accounts[nxt.account_id])}
    if not sess or sess.revoked or t >= sess.refresh_exp:
        raise ApiError(401, "not_authenticated")
    acc = S.accounts.get(sess.account_id)
    if not acc or acc.deleted:
        raise ApiError(401, "not_authenticated")
    token = issue_token(acc)
    sess.revoked, sess.successor, sess.rotated_ts = True, token, t
    return {"token": token, "user": user_dto(acc)}

@route("POST", "/v1/mobile/auth/key", auth=False)
@route("POST", "/v1/subscription-keys/claim")
def subscription_key(r):  # no key is known to the stand-in
    raise ApiError(422, "key_required") if not r.arg("key") else ApiError(404, "subscription_key_not_found")

@route("POST", "/v1/mobile/auth/key/password")
def key_password(r):
    acc = r.account
    login, email, password = r.arg("login"), r.arg("email") or None, str(r.body.get("password") or "")
    confirm = str(r.body.get("password_confirm") or r.body.get("password_confirmation") or "")
    if acc.password_hash:
        raise ApiError(409, "password_already_set")
    if email is None:
        raise ApiError(422, "invalid_email")
    validate_identity(login, email, password, acc, "account_email_identity_already_exists")
    if password != confirm:
        raise ApiError(422, "password_mismatch")
    acc.login, acc.email, acc.password_hash = login, email, hash_password(password)
    revoke_all(acc)
    return {"token": issue_token(acc), "user": user_dto(acc)}

def merge_summary(acc: Account) -> dict:
    providers = [p for p, on in (("password", acc.password_hash), ("google", acc.google_sub),
                                 ("telegram", acc.telegram_id)) if on]
    return {"account_id": acc.id, "display_name": acc.name, "primary_email": acc.email,
            "primary_tg_id": acc.telegram_id, "providers": providers,
            "access": {"vpn_username": acc.vpn_username, "expire_ts": acc.sub.ends_ts if acc.sub else None,
                       "remaining_days": days_left(acc), "is_active": sub_active(acc)}}

def active_grant(acc: Account) -> Grant | None:
    g = S.grants.get(acc.id)
    if g and g.active and g.expires_ts > now() and not S.accounts[g.other_id].deleted:
        return g
    return None

@route("GET", "/v1/account-merge/status")
def merge_status(r):
    g = active_grant(r.account)
    if g is None:
        return {"grant_active": False}
    other = merge_summary(S.accounts[g.other_id])
    return {"grant_active": True, "current_account": merge_summary(r.account), "other_account": other,
            "telegram_account": other}

@route("POST", "/v1/account-merge/execute")
def merge_execute(r):
    g = active_grant(r.account)
    if g is None:
        raise ApiError(409, "merge_grant_not_found")
    keep_id = as_int(r.body.get("keep_account_id"))
    if keep_id not in (g.current_id, g.other_id):
        raise ApiError(422, "invalid_keep_account_id")
    keep = S.accounts[keep_id]
    drop = S.accounts[g.other_id if keep_id == g.current_id else g.current_id]
    for attr in ("login", "email", "password_hash", "google_sub", "display_name"):
        if getattr(keep, attr) is None:
            setattr(keep, attr, getattr(drop, attr))
    keep.telegram_id, keep.telegram_username = g.telegram_id, g.telegram_username
    if drop.sub and sub_active(drop):
        rest = drop.sub.ends_ts - now()
        if keep.sub is None:
            keep.sub = Subscription(drop.sub.plan_code, now(), now(), drop.sub.auto_renew,
                                    drop.sub.payment_method_title, drop.sub.source)
        keep.sub.ends_ts = max(keep.sub.ends_ts, now()) + rest
    for p in S.payments.values():
        p.account_id = keep.id if p.account_id == drop.id else p.account_id
    for t in S.tickets.values():
        t.account_id = keep.id if t.account_id == drop.id else t.account_id
    keep.xp_events += drop.xp_events
    keep.vote = keep.vote or drop.vote
    keep.logins += drop.logins
    keep.club_revision += 1
    drop.deleted, drop.login, drop.email, drop.google_sub, drop.telegram_id = True, None, None, None, None
    drop.vote = None
    g.active = False
    revoke_all(keep)
    revoke_all(drop)
    return {"token": issue_token(keep), "user": user_dto(keep)}

@route("POST", "/v1/account-merge/cancel")
def merge_cancel(r):
    g = S.grants.get(r.account.id)
    if g:
        g.active = False
    return {"ok": True}

@route("DELETE", "/v1/mobile/auth/delete")
def delete_account(r):
    acc = r.account
    acc.deleted, acc.vote = True, None
    acc.login = acc.email = acc.google_sub = acc.telegram_id = None
    revoke_all(acc)
    S.leases.pop(acc.id, None)
    if acc.id in S.grants:
        S.grants[acc.id].active = False
    return {"ok": True}

# ---- Account snapshot, servers, VPN -------------------------------------------------------------

@route("GET", "/v1/desktop/me")
def desktop_me(r):
    acc = r.account
    return {"user": user_dto(acc), "subscription": subscription_dto(acc), "vpn": vpn_dto(acc),
            "server": server_dto(server_by_id(acc.selected_server_id), acc)}

@route("GET", "/v1/client/me")
def client_me(r):
    acc = r.account
    sub = None
    if acc.sub:
        sub = {"status": "active" if sub_active(acc) else "expired", "plan_code": acc.sub.plan_code,
               "ends_at": acc.sub.ends_ts, "vpn_enabled": sub_active(acc)}
    return {"account_id": str(acc.id),
            "server_time": datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z"),
            "subscription": sub, "selected_server_id": acc.selected_server_id,
            "club_revision": str(acc.club_revision)}

@route("GET", "/v1/desktop/servers")
def servers(r):
    return {"servers": [server_dto(s, r.account) for s in S.servers]}

@route("POST", "/v1/desktop/servers/{sid}/select")
def select_server(r):
    srv = server_by_id(int(r.params["sid"])) if r.params["sid"].isdigit() else None
    if srv is None:
        raise ApiError(404, "server_not_found")
    if not srv.is_active:
        raise ApiError(409, "server_inactive")
    r.account.selected_server_id = srv.id
    return {"server": server_dto(srv, r.account), "vpn": vpn_dto(r.account)}

@route("GET", "/v1/desktop/vpn/account")
def vpn_account(r):
    return vpn_dto(r.account)

@route("GET", "/v1/desktop/vpn/vless-link")
@route("GET", "/v1/mobile/vpn/subscription-link")
@route("GET", "/v1/mobile/vpn/qr")
def vpn_links(r):
    return link_dto(r.account)

@route("GET", "/v1/desktop/vpn/singbox-config")
def vpn_singbox_config(r):
    return {"config": singbox_config(r.account)}

@route("GET", "/v1/mobile/vpn/instructions")
def vpn_instructions(r):
    acc = r.account
    url = subscription_url(acc) if sub_active(acc) else "(нужна активная подписка)"
    return {"instructions": [
        {"client": "desktop", "steps": ["Войдите в аккаунт.", "Выберите сервер.", "Нажмите «Подключить»."]},
        {"client": "sing-box", "steps": ["Установите клиент sing-box.", f"Импортируйте ссылку подписки: {url}",
                                         "Включите профиль."]},
        {"client": "v2ray", "steps": ["Откройте клиент с поддержкой VLESS.", f"Добавьте подписку: {url}"]}],
        "troubleshooting": ["Проверьте, что подписка активна.", "Выберите другой сервер.",
                            "Запустите проверку в разделе поддержки."]}

@route("GET", "/v1/mobile/vpn/diagnostics/egress")
def vpn_egress(r):
    acc, srv = r.account, effective_server(r.account)
    loopback = r.client_ip.startswith("127.") or r.client_ip == "::1"
    result, msg = ("direct", "Адрес клиента виден напрямую, не через VPN-сервер.") if sub_active(acc) \
        else ("no_subscription", "Нет активной подписки.")
    return {"observed_ip": r.client_ip, "network_class": "loopback" if loopback else "unknown",
            "validation_result": result, "egress_server_id": srv.id if srv else None,
            "dns_status": "ok", "checked_at_millis": int(time.time() * 1000),
            "country": srv.country_code if srv else None, "message": msg}

# ---- Plans, payments, billing, trial ------------------------------------------------------------

@route("GET", "/v1/desktop/plans")
def plans(r):
    return {"plans": [p for p in S.plans.values() if p["is_active"]]}

def channel_amount(plan: dict, provider: str) -> tuple[int, str]:
    ch = PROVIDER_CHANNEL.get(provider)
    if ch is None:
        raise ApiError(422, "unsupported_provider")
    meta = plan["metadata"]
    enabled = meta.get(f"{ch}_enabled", "true" if ch == "rub" else "false") == "true"
    amount = int(meta.get(f"{ch}_amount_minor") or (plan["price_cents"] if ch == "rub" else 0))
    if not enabled or amount <= 0:
        raise ApiError(422, "provider_not_available")
    return amount, meta.get(f"{ch}_currency", "RUB")

def create_payment(acc: Account, plan_code: str, provider: str, promo: str | None) -> dict:
    plan = S.plans.get(plan_code)
    if plan is None or not plan["is_active"]:
        raise ApiError(404, "plan_not_found")
    amount, currency = channel_amount(plan, provider)
    if promo:
        raise ApiError(422, "promo_code_invalid")
    pid = "pay_" + secrets.token_hex(8)
    url = {"yookassa": f"https://yoomoney.ru/checkout/payments/v2/contract?orderId={pid}",
           "heleket": f"https://pay.heleket.com/{pid}"}.get(provider, f"{SITE}/pay/{pid}")
    S.payments[pid] = Payment(pid, acc.id, plan_code, provider, amount, currency, url, now())
    return {"payment_id": pid, "provider": provider, "checkout_url": url}

@route("POST", "/v1/desktop/payments/create")
def payments_create(r):
    return create_payment(r.account, r.arg("plan_code", "planCode"), r.arg("provider", default="yookassa"),
                          r.arg("promo_code") or None)

def payment_dto(p: Payment) -> dict:
    return {"id": p.id, "provider": p.provider, "status": p.status, "amount_cents": p.amount,
            "currency": p.currency, "plan_code": p.plan_code, "checkout_url": p.checkout_url,
            "created_ts": p.created_ts, "paid_ts": p.paid_ts}

def own_payment(r) -> Payment:
    p = S.payments.get(r.params["pid"])
    if p is None or p.account_id != r.account.id:
        raise ApiError(404, "payment_not_found")
    return p

@route("GET", "/v1/mobile/payments/history")
def payments_history(r):
    items = sorted((p for p in S.payments.values() if p.account_id == r.account.id),
                   key=lambda p: p.created_ts, reverse=True)
    return {"payments": [payment_dto(p) for p in items]}

@route("GET", "/v1/mobile/payments/{pid}")
def payment_get(r):
    return {"payment": payment_dto(own_payment(r))}

@route("POST", "/v1/orders/{pid}/refresh")
def order_refresh(r):
    return {"ok": True, "payment": payment_dto(own_payment(r))}

@route("GET", "/v1/mobile/subscriptions/current")
def subscription_current(r):
    return {"subscription": subscription_dto(r.account)}

def billing_dto(acc: Account) -> dict:
    sub = acc.sub
    if sub is None:
        return {"state": "none", "auto_renew": False, "trial_active": False}
    plan = S.plans.get(sub.plan_code, {})
    active = sub_active(acc)
    charge = active and sub.auto_renew
    return {"state": "active" if active else "expired", "auto_renew": sub.auto_renew, "trial_active": False,
            "next_charge_at": sub.ends_ts if charge else None,
            "next_charge_amount_kopecks": plan.get("price_cents") if charge else None,
            "next_charge_currency": "RUB" if charge else None, "plan_title": plan.get("name"),
            "period_days": plan.get("duration_days"), "payment_method_title": sub.payment_method_title}

@route("GET", "/v1/mobile/subscriptions/billing")
def billing(r):
    return billing_dto(r.account)

@route("POST", "/v1/mobile/subscriptions/auto-renew/cancel")
def billing_cancel_auto_renew(r):
    if r.account.sub:
        r.account.sub.auto_renew = False
    return billing_dto(r.account)

@route("POST", "/v1/mobile/subscriptions/payment-method/unlink")
def billing_unlink(r):
    if r.account.sub:
        r.account.sub.auto_renew, r.account.sub.payment_method_title = False, None
    return billing_dto(r.account)

@route("GET", "/v1/desktop/trial/status")
def trial_status(r):
    return {"available": False, "used": False, "eligible": False, "days_left": 0}

@route("POST", "/v1/desktop/trial/activate")
def trial_activate(r):
    raise ApiError(403, "trial_not_available")

# ---- Club, referrals ----------------------------------------------------------------------------

@route("GET", "/v1/club/me")
def club_me(r):
    return club_dashboard(r.account)

PROFILE_ALIASES = {"avatar_item_id": "avatar_id", "avatar_badge_item_id": "avatar_badge_id",
                   "badge_id": "avatar_badge_id", "profile_frame_item_id": "profile_frame_id",
                   "frame_id": "profile_frame_id", "level_frame_item_id": "level_frame_id",
                   "status_entitlement_id": "selected_status_id", "status_id": "selected_status_id",
                   "show_in_leaderboard": "show_in_referral_leaderboard"}
PROFILE_KINDS = {"avatar_id": "avatars", "avatar_badge_id": "badges", "profile_frame_id": "frames",
                 "level_frame_id": "level_frames", "selected_status_id": "statuses"}

@route("PUT", "/v1/club/me")
def club_update(r):
    acc = r.account
    body = {PROFILE_ALIASES.get(k, k): v for k, v in r.body.items()}
    nick = str(body.get("nickname") or "").strip()
    if nick and nick != acc.profile["nickname"]:
        if not re.match(r"^[\w .-]{3,24}$", nick):
            raise ApiError(422, "invalid_nickname")
        if any(a is not acc and a.profile["nickname"].lower() == nick.lower() for a in live_accounts()):
            raise ApiError(409, "nickname_taken")
    country = body.get("country")
    if country and str(country).upper() not in COUNTRY_CODES:
        raise ApiError(422, "unknown_country")
    for key, kind in PROFILE_KINDS.items():
        value = body.get(key)
        if value in (None, "") or value == acc.profile[key]:
            continue
        if not any(row[0] == value for row in COSMETICS[kind]):
            raise ApiError(422, "unknown_cosmetic")
        if not is_unlocked(acc, kind, value):
            raise ApiError(409, "cosmetic_locked")
    p = acc.profile
    if nick:
        p["nickname"] = nick
    if "country" in body:
        p["country"] = str(country).upper() if country else None
    for key in ("language", "public_profile_enabled", "show_in_referral_leaderboard", "avatar_enabled",
                "avatar_badge_enabled", "profile_frame_enabled", "status_enabled", "level_frame_enabled"):
        if key in body and body[key] is not None:
            p[key] = body[key] if key == "language" else bool(body[key])
    for key in (k for k in PROFILE_KINDS if k in body):  # "" clears: automatic status, default avatar
        p[key] = body[key] or {"selected_status_id": None, "avatar_id": "starter_dragon"}.get(key, "")
    acc.club_revision += 1
    return club_dashboard(acc)

@route("POST", "/v1/club/me/vote")
def club_vote(r):
    cc = r.arg("country_code", "countryCode").upper()
    if cc not in COUNTRY_CODES:
        raise ApiError(422, "unknown_country")
    r.account.vote = cc
    r.account.club_revision += 1
    return club_dashboard(r.account)

@route("POST", "/v1/club/me/achievements/{code}/claim")
def club_claim_achievement(r):
    acc = r.account
    ach = next((a for a in achievements(acc, metrics(acc)) if a["code"] == r.params["code"]), None)
    if ach is None:
        raise ApiError(404, "achievement_not_found")
    if ach["claimed"]:
        raise ApiError(409, "achievement_already_claimed")
    if not ach["unlocked"]:
        raise ApiError(409, "achievement_locked")
    acc.claimed_achievements[ach["code"]] = now()
    add_xp(acc, "achievement_" + ach["code"], ach["reward_xp"], ach["title_ru"], ach["title_en"])
    return club_dashboard(acc)

@route("POST", "/v1/club/me/telegram-community/verify")
def club_verify_telegram(r):
    r.account.tg_check_ts = now()
    r.account.club_revision += 1
    return club_dashboard(r.account)

def leaderboard_entry(acc: Account, rank: int | None, since: int) -> dict:
    p = acc.profile
    return {"rank": rank, "nickname": p["nickname"] or f"user{acc.id}", "avatar_id": p["avatar_id"],
            "avatar_badge_id": p["avatar_badge_id"], "profile_frame_id": p["profile_frame_id"],
            "level_frame_id": p["level_frame_id"], "status_id": p["selected_status_id"] or "",
            "level": level_of(xp_total(acc)), "xp_total": xp_total(acc, since), "paid_count": 0,
            "bonus_days_total": 0}

@route("GET", "/v1/referrals/leaderboard")
def referral_leaderboard(r):
    period = r.query.get("period") or "all"
    since = {"all": 0, "month": now() - 30 * DAY, "week": now() - 7 * DAY}.get(period)
    if since is None:
        raise ApiError(422, "invalid_period")
    limit = max(1, min(as_int(r.query.get("limit"), 50), 50))
    ranked = sorted((a for a in live_accounts() if a.profile["show_in_referral_leaderboard"]),
                    key=lambda a: (-xp_total(a, since), a.id))
    items = [leaderboard_entry(a, i + 1, since) for i, a in enumerate(ranked[:limit])]
    me_rank = next((i + 1 for i, a in enumerate(ranked) if a is r.account), None)
    return {"ok": True, "period": period, "items": items, "me": leaderboard_entry(r.account, me_rank, since),
            "participating": me_rank is not None}

# ---- LiveOps ------------------------------------------------------------------------------------

@route("GET", "/v1/liveops/snapshot")
def liveops_snapshot(r):
    acc, locale = r.account, locale_of(r)
    start, end = season_bounds()
    points = season_points(acc)
    tiers = [tier_dto(acc, t, locale, points) for t in sorted(TIERS)]
    m = metrics(acc)
    quests = [{"campaign_id": "welcome-week", "content_key": key, "progress": min(m.get(metric, 0), target),
               "target": target, "completed": m.get(metric, 0) >= target, "ends_ts": end,
               "presentation": presentation(key, locale), "completion_count": int(m.get(metric, 0) >= target),
               "completion_cap": 1, "season_points": pts} for key, metric, target, pts in QUESTS.values()]
    claimable = [reward_dto(i, locale) for i in acc.inbox if i.reward and reward_state(i) == "claimable"]
    claimable += [{"id": t["reward_id"], "content_key": t["content_key"], "state": "claimable",
                   "reward_type": t["reward_type"], "claim_ends_ts": end + 7 * DAY, "amount": t["amount"],
                   "item_id": t["item_id"], "cosmetic_kind": t["cosmetic_kind"], "presentation": t["presentation"]}
                  for t in tiers if t["state"] == "claimable"]
    return {"server_now": now(),
            "active_season": {"id": "season-spring", "content_key": "season.spring", "starts_ts": start,
                              "ends_ts": end, "claim_ends_ts": end + 7 * DAY,
                              "presentation": presentation("season.spring", locale), "points": points,
                              "max_points": sum(q[3] for q in QUESTS.values()),
                              "next_milestone": next((t for t in tiers if t["threshold_points"] > points), None),
                              "tiers": tiers},
            "featured_campaign": {"id": "welcome-week", "content_key": "campaign.welcome_week", "ends_ts": end,
                                  "claim_ends_ts": end + 7 * DAY,
                                  "presentation": presentation("campaign.welcome_week", locale)},
            "quests": quests, "claimable_rewards": claimable, "unread_count": unread_count(acc),
            "notification_preferences": {"app_message_opt_in": acc.opt_in}}

@route("GET", "/v1/liveops/inbox")
def liveops_inbox(r):
    acc, locale = r.account, locale_of(r)
    try:
        offset = int(r.query.get("cursor") or 0)
        limit = max(1, min(int(r.query.get("limit") or 50), 50))
    except ValueError:
        raise ApiError(400, "invalid_cursor")
    items = sorted(acc.inbox, key=lambda i: (i.created_ts, i.id), reverse=True)
    page = items[offset:offset + limit]
    more = offset + limit < len(items)
    return {"items": [inbox_dto(i, locale) for i in page], "next_cursor": str(offset + limit) if more else None}

def find_inbox(acc: Account, item_id: str) -> InboxItem | None:
    return next((i for i in acc.inbox if i.id == item_id or (i.reward and i.reward["id"] == item_id)), None)

@route("POST", "/v1/liveops/inbox/{iid}/read")
def liveops_read(r):
    item = find_inbox(r.account, r.params["iid"])
    if item is None:
        raise ApiError(404, "inbox_item_not_found")
    item.read_ts = item.read_ts or now()
    return {"item": inbox_dto(item, locale_of(r))}

def grant_reward(acc: Account, rtype: str, amount, item_id, title: str) -> dict:
    if rtype == "xp":
        add_xp(acc, "liveops_reward", int(amount), title, title)
    else:
        acc.granted.add(item_id)
        acc.club_revision += 1
    n = len(acc.tier_claims) + sum(1 for i in acc.inbox if i.reward and i.reward.get("claimed_ts"))
    return {"receipt": {"grant_id": f"gr-{acc.id}-{n + 1}", "receipt_id": "rc-" + secrets.token_hex(6),
                        "reward_type": rtype, "amount": amount, "item_id": item_id}}

@route("POST", "/v1/liveops/rewards/{rid}/claim")
def liveops_claim(r):
    acc, rid = r.account, r.params["rid"]
    if rid.startswith("tier-") and rid[5:].isdigit() and int(rid[5:]) in TIERS:
        threshold = int(rid[5:])
        if threshold in acc.tier_claims:
            raise ApiError(409, "reward_already_claimed")
        if season_points(acc) < threshold:
            raise ApiError(409, "reward_not_claimable")
        key, rtype, amount, item_id = TIERS[threshold]
        receipt = grant_reward(acc, rtype, amount, item_id, f"Season tier {threshold}")
        acc.tier_claims[threshold] = now()
        return receipt
    item = find_inbox(acc, rid)
    if item is None or item.reward is None:
        raise ApiError(404, "reward_not_found")
    state = reward_state(item)
    if state == "claimed":
        raise ApiError(409, "reward_already_claimed")
    if state == "expired":
        raise ApiError(410, "reward_expired")
    rw = item.reward
    receipt = grant_reward(acc, rw["reward_type"], rw.get("amount"), rw.get("item_id"),
                           presentation(item.content_key, "en", **item.params)["title"])
    rw["claimed_ts"] = now()
    item.read_ts = item.read_ts or now()
    return receipt

@route("GET", "/v1/liveops/notification-preferences")
def liveops_prefs(r):
    return {"app_message_opt_in": r.account.opt_in}

@route("PUT", "/v1/liveops/notification-preferences")
def liveops_prefs_update(r):
    value = r.body.get("app_message_opt_in")
    if not isinstance(value, bool):
        raise ApiError(422, "app_message_opt_in_required")
    r.account.opt_in = value
    return {"app_message_opt_in": value}

# ---- Support ------------------------------------------------------------------------------------

def ticket_dto(t: Ticket) -> dict:
    support = [m for m in t.messages if m["is_support"]]
    return {"id": t.id, "status": t.status, "topic": t.topic, "subject": t.subject, "platform": t.platform,
            "created_at": t.created_at, "updated_at": t.updated_at,
            "last_support_msg_ts": support[-1]["created_at"] if support else 0,
            "last_message_text": t.messages[-1]["text"] if t.messages else "", "messages": t.messages}

def add_message(t: Ticket, text: str, support: bool, label: str):
    t.messages.append({"id": S.next("message"), "author": "support" if support else "user",
                       "author_label": label, "text": text, "created_at": now(), "is_support": support})
    t.updated_at = now()

def own_ticket(r) -> Ticket:
    t = S.tickets.get(as_int(r.params["tid"]))
    if t is None or (r.account and t.account_id != r.account.id):
        raise ApiError(404, "ticket_not_found")
    return t

def message_text(r) -> str:
    text = r.arg("message", "text")
    if not text:
        raise ApiError(422, "message_required")
    if len(text) > 4000:
        raise ApiError(422, "message_too_long")
    return text

@route("GET", "/v1/support/tickets")
def support_list(r):
    items = sorted((t for t in S.tickets.values() if t.account_id == r.account.id),
                   key=lambda t: (t.updated_at, t.id), reverse=True)
    return {"items": [ticket_dto(t) for t in items]}

@route("POST", "/v1/support/tickets")
def support_create(r):
    text = message_text(r)
    server_id = r.body.get("server_id", r.body.get("connected_server_id"))
    meta = {"app_version_name": r.arg("app_version_name", "app_version"), "language": r.arg("language"),
            "app_version_code": as_int(r.body.get("app_version_code")), "server_id": as_int(server_id) or None,
            "diagnostics": r.arg("diagnostics", "diagnostics_package")[:14000]}
    subject = (r.arg("subject") or text.splitlines()[0])[:120]
    t = Ticket(S.next("ticket"), r.account.id, r.arg("topic") or "other", subject, r.arg("platform") or "windows",
               now(), now(), meta)
    add_message(t, text, False, r.account.name)
    S.tickets[t.id] = t
    return ticket_dto(t)

@route("GET", "/v1/support/tickets/{tid}")
def support_get(r):
    return ticket_dto(own_ticket(r))

@route("POST", "/v1/support/tickets/{tid}/messages")
def support_reply(r):
    t = own_ticket(r)
    if t.status == "closed":
        raise ApiError(409, "ticket_closed")
    add_message(t, message_text(r), False, r.account.name)
    t.status = "open"
    return ticket_dto(t)

@route("POST", "/v1/support/tickets/{tid}/close")
def support_close(r):
    t = own_ticket(r)
    if t.status != "closed":
        t.status, t.updated_at = "closed", now()
    return ticket_dto(t)

@route("POST", "/v1/support/repair")
def support_repair(r):
    acc, active = r.account, sub_active(r.account)
    chosen, srv, rec = server_by_id(acc.selected_server_id), effective_server(acc), recommended_server()
    ready = active and srv is not None
    up = srv is not None and probe_ok(srv)
    checks = [("subscription", active, f"Подписка активна, осталось {days_left(acc)} дн." if active
               else "Нет активной подписки."),
              ("server", srv is not None and (chosen is None or chosen.is_active),
               "Нет доступных серверов." if srv is None else f"Сервер {srv.name}." if chosen is None
               or chosen.is_active else f"Сервер {chosen.name} отключён, будет выбран {srv.name}."),
              ("endpoint", up, f"{srv.host}:{srv.port} " + ("отвечает." if up else "не отвечает.")
               if srv else "Нет адреса сервера."),
              ("config", ready, "Конфигурация готова." if ready else "Конфигурация не может быть выдана.")]
    checks = [{"code": c, "status": "ok" if ok else ("warning" if c == "server" and srv else "error"),
               "message": m} for c, ok, m in checks]
    if active:  # the repair re-syncs the VPN account
        acc.vpn_synced_ts = now()
        checks.append({"code": "vpn_sync", "status": "info",
                       "message": f"VPN-аккаунт {acc.vpn_username} обновлён."})
    return {"ok": all(c["status"] != "error" for c in checks), "account_id": acc.id,
            "subscription_status": (subscription_dto(acc) or {}).get("status", "none"),
            "vpn_status": vpn_dto(acc)["status"], "vpn_username": acc.vpn_username, "config_ready": ready,
            "selected_server": server_dto(chosen, acc), "recommended_server": server_dto(rec, acc),
            "checks": checks}

# ---- Home gateway -------------------------------------------------------------------------------

def live_lease(acc: Account) -> Lease | None:
    lease = S.leases.get(acc.id)
    if lease and (lease.expires_ts <= now() or not sub_active(acc)):
        S.leases.pop(acc.id)
        lease = None
    return lease

def lease_dto(acc: Account, lease: Lease | None, released: bool = False) -> dict:
    return {"home_gateway_enabled": sub_active(acc), "lease_id": lease.lease_id if lease else None,
            "lease_expires_at": lease.expires_ts if lease else None,
            "heartbeat_interval_seconds": OPTS.gateway_interval, "released": released}

def lease_hash(r) -> str:
    h = r.arg("installation_id_hash")
    if not re.match(r"^[0-9a-f]{64}$", h):
        raise ApiError(422, "invalid_installation_id_hash")
    return h

@route("GET", "/v1/desktop/home-gateway/status")
def gateway_status(r):
    return lease_dto(r.account, live_lease(r.account))

@route("POST", "/v1/desktop/home-gateway/claim")
def gateway_claim(r):
    acc, h = r.account, lease_hash(r)
    require_active(acc)
    lease = live_lease(acc)
    if lease and lease.hash != h:
        raise ApiError(409, "home_gateway_lease_conflict")
    lease = lease or Lease(str(uuid.uuid4()), acc.id, h, 0)
    lease.expires_ts = now() + 3 * OPTS.gateway_interval
    S.leases[acc.id] = lease
    return lease_dto(acc, lease)

@route("POST", "/v1/desktop/home-gateway/heartbeat")
def gateway_heartbeat(r):
    acc, h = r.account, lease_hash(r)
    lease = live_lease(acc)
    if lease is None or lease.hash != h or lease.lease_id != r.arg("lease_id"):
        return lease_dto(acc, None)
    lease.expires_ts = now() + 3 * OPTS.gateway_interval
    return lease_dto(acc, lease)

@route("POST", "/v1/desktop/home-gateway/release")
def gateway_release(r):
    acc, h = r.account, lease_hash(r)
    lease = live_lease(acc)
    if lease is None or lease.hash != h or lease.lease_id != r.arg("lease_id"):
        return lease_dto(acc, lease)
    S.leases.pop(acc.id)
    return lease_dto(acc, None, released=True)

# ---- Control routes (no auth): the tests' hands and the other people of a job -------------------

@route("POST", "/__stub/payments/{pid}/{action}", auth=False)
def stub_payment(r):
    p, action = S.payments.get(r.params["pid"]), r.params["action"]
    if p is None:
        raise ApiError(404, "payment_not_found")
    target = {"succeed": "succeeded", "cancel": "cancelled", "fail": "failed", "refund": "refunded"}.get(action)
    if target is None:
        raise ApiError(404, "not_found")
    if (p.status != "pending" and target != "refunded") or (target == "refunded" and p.status != "succeeded"):
        raise ApiError(409, "invalid_payment_transition")
    acc, plan = S.accounts[p.account_id], S.plans[p.plan_code]
    days = plan["duration_days"] * DAY
    p.status = target
    if target == "succeeded":
        p.paid_ts = now()
        card = p.provider in ("yookassa", "card")
        if acc.sub is None or not sub_active(acc):
            acc.sub = Subscription(p.plan_code, now(), now())
        acc.sub.plan_code, acc.sub.ends_ts = p.plan_code, max(acc.sub.ends_ts, now()) + days
        acc.sub.auto_renew, acc.sub.source = card, "payment"
        acc.sub.payment_method_title = "Банковская карта •••• 4242" if card else acc.sub.payment_method_title
        acc.vpn_synced_ts = now()
        add_xp(acc, "payment", 100, "Оплата подписки", "Subscription payment")
        acc.inbox.append(InboxItem(f"in-{acc.id}-{len(acc.inbox) + 1}", "inbox.payment_succeeded", now(),
                                   {"plan": plan["name"], "days": plan["duration_days"]}))
    elif target == "refunded" and acc.sub:
        acc.sub.ends_ts = max(now(), acc.sub.ends_ts - days)
        acc.sub.auto_renew = False
    return {"ok": True, "payment": payment_dto(p), "subscription": subscription_dto(acc)}

@route("POST", "/__stub/telegram/confirm", auth=False)
def stub_telegram_confirm(r):
    code = S.codes.get(r.arg("code").upper())
    if code is None:
        raise ApiError(404, "telegram_login_not_found")
    if code_status(code) == "expired":
        raise ApiError(410, "code_expired")
    if code.status != "pending":
        raise ApiError(409, "code_already_used")
    tg_id = as_int(r.body.get("telegram_id"))
    if tg_id <= 0:
        raise ApiError(422, "telegram_id_required")
    username = r.arg("username") or None
    owner = find_account(telegram_id=tg_id)
    if code.purpose == "login":
        acc = owner or create_account(telegram_id=tg_id, telegram_username=username)
        code.account_id, code.status, code.token = acc.id, "confirmed", login_reply(acc)["token"]
    else:
        acc = S.accounts[code.account_id]
        if acc.telegram_id not in (None, tg_id):
            raise ApiError(409, "telegram_already_linked")
        if owner is not None and owner is not acc:
            S.grants[acc.id] = Grant(acc.id, owner.id, tg_id, username, now() + 900)
            code.status = "merge_required"
        else:
            acc.telegram_id, acc.telegram_username, code.status = tg_id, username, "linked"
            acc.club_revision += 1
    return {"ok": True, "code": code.code, "purpose": code.purpose, "status": code.status, "account_id": acc.id}

@route("POST", "/__stub/support/{tid}/reply", auth=False)
def stub_support_reply(r):
    t = own_ticket(r)  # no account here: any ticket
    text = r.arg("text", "message")
    if not text:
        raise ApiError(422, "message_required")
    add_message(t, text, True, r.arg("author_label") or "Поддержка")
    t.status = "answered"
    return ticket_dto(t)

@route("POST", "/__stub/tokens/expire", auth=False)
def stub_expire_tokens(r):
    acc = S.accounts.get(as_int(r.body.get("account_id"))) or find_account(login=r.arg("login"))
    if acc is None:
        raise ApiError(404, "account_not_found")
    count = 0
    for s in S.sessions.values():
        if s.account_id == acc.id and not s.revoked:
            s.access_exp = min(s.access_exp, now() - 1)
            s.revoked = bool(r.body.get("revoke"))  # revoke: refresh fails too
            count += 1
    return {"ok": True, "account_id": acc.id, "expired": count}

@route("GET", "/__stub/state", auth=False)
def stub_state(r):
    return {"accounts": [{"id": a.id, "login": a.login, "email": a.email, "telegram_id": a.telegram_id,
                          "deleted": a.deleted, "subscription": subscription_dto(a),
                          "live_sessions": sum(1 for s in S.sessions.values() if s.account_id == a.id
                                               and not s.revoked and s.access_exp > now())}
                         for a in S.accounts.values()],
            "payments": [dict(payment_dto(p), account_id=p.account_id) for p in S.payments.values()],
            "tickets": [{"id": t.id, "account_id": t.account_id, "status": t.status, "subject": t.subject}
                        for t in S.tickets.values()],
            "telegram_codes": [{"code": c.code, "purpose": c.purpose, "status": code_status(c),
                                "account_id": c.account_id} for c in S.codes.values()],
            "servers": [server_dto(s) for s in S.servers],
            "leases": [{"account_id": lease.account_id, "lease_id": lease.lease_id, "expires_ts": lease.expires_ts}
                       for lease in S.leases.values()]}

# ---- HTTP plumbing ------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "backend-stand-in/1"

    def _read_body(self) -> bytes:
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def _handle(self):
        split = urlsplit(self.path)
        status, payload = 500, {"detail": "internal_error"}
        try:
            raw = self._read_body()
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "invalid_json")
            if not isinstance(body, dict):
                raise ApiError(400, "invalid_json")
            query = {k: v[0] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
            req = Req(self.command, split.path.rstrip("/") or "/", query, body, self.headers,
                      self.client_address[0])
            status, payload = dispatch(req)
        except ApiError as e:
            status, payload = e.status, {"detail": e.detail}
        except Exception:  # noqa: BLE001 - a stand-in reports and keeps serving
            traceback.print_exc(file=sys.stderr)
        data = json.dumps(clean(payload), ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = _handle

    def log_message(self, fmt, *args):
        if not OPTS.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

def main():
    global S
    ap = argparse.ArgumentParser(description="In-memory stand-in for the vendor backend API (not the real one).")
    ap.add_argument("--port", type=int, default=8780, help="port on 127.0.0.1; 0 picks a free one (default 8780)")
    ap.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime, seconds (default 3600)")
    ap.add_argument("--refresh-ttl", type=int, default=30 * DAY, help="how long a token can be refreshed, seconds")
    ap.add_argument("--gateway-interval", type=int, default=30, help="home-gateway heartbeat interval, seconds")
    ap.add_argument("--inbounds", default="tun,mixed", help="sing-box inbounds to emit: tun, mixed or both")
    ap.add_argument("--mixed-port", type=int, default=0, help="listen port of the mixed inbound (0 = a free one)")
    ap.add_argument("--quiet", action="store_true", help="no request log on stderr")
    ap.parse_args(namespace=OPTS)
    S = State()
    httpd = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    httpd.daemon_threads = True
    print(f"PORT {httpd.server_address[1]}", flush=True)
    for srv in S.servers:
        sys.stderr.write(f"server {srv.id} {srv.name}: probe listener {srv.host}:{srv.port}\n")
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
