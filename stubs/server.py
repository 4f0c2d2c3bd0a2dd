#!/usr/bin/env python3
"""Stand-in for the store's market API, its app-details pages and the social API,
for local runs and tests. Every answer is computed from data.json and the request;
posted state (reactions, resources, feedback, issued tokens) is kept in memory.
created_ts values are seconds. Base URL for both APIs: http://127.0.0.1:<port>

Usage: python3 stubs/server.py [port]   (default 8765, or env STUBS_PORT)
"""
import html, itertools, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
APPS = {a["_id"]: a for a in DATA["apps"]}
USERS, EVENTS, FRIENDS = DATA["users"], DATA["events"], DATA["friends"]
TOKENS = dict(DATA["tokens"])  # token -> user id; sign-in adds issued ones
COMMENTS = list(DATA["comments"])  # posted resources are appended here
REACTIONS = list(DATA["reactions"])
RECEIVED = {"feedbacks": [], "reactions": [], "resources": []}
LOCK, IDS = threading.Lock(), itertools.count(1)
LIST_FIELDS = ("_id", "title", "developer", "score", "free", "icon", "rating")
META = {"datePublished": "Updated", "softwareVersion": "Current Version", "fileSize": "Size",
        "numDownloads": "Installs", "operatingSystems": "Requires OS", "contentRating": "Content Rating"}
JSON, HTML, OK = "application/json; charset=utf-8", "text/html; charset=utf-8", {"result": "success"}
E = html.escape


class Fail(Exception):
    pass  # args: (http status, message)


def matches(obj, flt):
    """filter=field:$in:a,b (list or scalar field) or filter=field:value"""
    if not flt:
        return True
    field, _, rest = flt.partition(":")
    wanted = rest[4:].split(",") if rest.startswith("$in:") else [rest]
    v = obj.get(field)
    return any(str(x) in wanted for x in (v if isinstance(v, list) else [v]))


def search(obj, q, keys=None):
    """case-insensitive substring match over the string fields (or only keys)"""
    return not q or any(isinstance(v, str) and q.lower() in v.lower()
                        for k, v in obj.items() if keys is None or k in keys)


def profile(uid):
    return {"_id": uid, **{k: USERS[uid][k] for k in ("email", "username", "firstName", "lastName")}}


def with_user(obj, key="user"):
    """copy of obj with the user id under key made {_id, username} (dropped if unknown)"""
    d = dict(obj)
    uid = d.pop(key, None)
    if uid in USERS:
        d[key] = {"_id": uid, "username": USERS[uid]["username"]}
    return d


def creator(e):
    return with_user(e, "creator")


def resource(rid):
    for r in DATA["resources"]:
        if r["_id"] == rid:
            return r
    raise Fail(404, "no such resource")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet
        pass

    def handle_any(self):
        u = urlsplit(self.path)
        p, q = [unquote(s) for s in u.path.split("/") if s], dict(parse_qsl(u.query, keep_blank_values=True))
        try:
            with LOCK:
                (self.get if self.command == "GET" else self.post)(p, q)
        except Fail as e:
            self.send(e.args[0], {"error": e.args[1]})
        except (ValueError, ArithmeticError) as e:  # bad numbers, bad JSON, interval=0
            self.send(400, {"error": str(e)})

    do_GET = do_POST = do_DELETE = handle_any

    def send(self, code, body, ctype=JSON, headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        for k, v in (("Content-Type", ctype), ("Content-Length", len(body))) + headers:
            self.send_header(k, str(v))
        self.end_headers()
        self.wfile.write(body)

    def send_list(self, items, q, out=with_user):
        """filter, page (page is 1-based), map with out; X-Total-Count is the count before paging"""
        items = [o for o in items if matches(o, q.get("filter"))]
        page, per, total = max(int(q.get("page") or 1), 1), int(q.get("per_page") or 0), len(items)
        if per > 0:
            items = items[(page - 1) * per:page * per]
        self.send(200, [out(o) for o in items],
                  headers=(("X-Total-Count", total), ("X-Server-Time", int(time.time() * 1000))))

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = json.loads(raw) if raw.strip() else {}
        if not isinstance(data, dict):
            raise ValueError("body is not a JSON object")
        return data

    def token(self):
        h = self.headers.get("Authorization", "")
        return h[7:].strip() if h.startswith("Bearer ") else None

    def user(self, required=False):
        uid = TOKENS.get(self.token())
        if required and not uid:
            raise Fail(401, "unauthorized")
        return uid

    def get(self, p, q):
        n = len(p)
        if n and p[-1] == "googleplay":  # list path the client builds
            return self.app_list(q)
        if p == ["store", "apps", "details"]:
            return self.details(q)
        if n == 2 and p[0] == "img":
            return self.image(p[1])
        if p == ["_received"]:
            return self.send(200, RECEIVED)
        if n == 2 and p[0] == "auth":  # /auth/result, or any /auth/<provider>
            return self.auth_result(q) if p[1] == "result" else self.sign_in()
        if n >= 2 and p[0] == "users":
            return self.users(p[1], p[2:], q)
        if p == ["events"]:
            return self.send_list(EVENTS, q, creator)
        if p == ["reactions"]:
            return self.send_list(REACTIONS, q)
        if p and p[0] == "resources":
            return self.resources(p[1:], q)
        raise Fail(404, "not found")

    def post(self, p, q):  # POST and DELETE
        if len(p) == 4 and p[0] == "resources" and p[2] == "type":
            return self.react(p[1], p[3])
        if self.command == "POST" and p == ["feedbacks", "application"]:  # kept as sent (+ signed-in user)
            RECEIVED["feedbacks"].append({**self.body(), **({"user": self.user()} if self.user() else {})})
            return self.send(200, OK)
        if self.command == "POST" and len(p) == 3 and p[0] == "resources":  # e.g. a comment; token optional
            item = {**self.body(), "_id": "n%d" % next(IDS), "parent": resource(p[1])["_id"],
                    "type": p[2], "created_ts": int(time.time()), "user": self.user()}
            COMMENTS.append(item)
            RECEIVED["resources"].append(item)
            return self.send(200, OK)
        raise Fail(404, "not found")

    # ---- market
    def app_list(self, q):
        qs = q.get("q", "").strip()
        out = lambda a: {**{k: a[k] for k in LIST_FIELDS if k in a}, "icon": self.base() + a["icon"]}
        self.send_list([a for a in DATA["apps"] if search(a, qs, ("title", "developer"))], q, out)

    def details(self, q):
        a = APPS.get(q.get("id", ""))
        if not a:
            raise Fail(404, "unknown app")
        cat, dev, meta, shots = a.get("category", ""), a["developer"], a.get("meta", {}), a.get("screenshots", [])
        url = lambda path: E(self.base() + path)
        h = ['<!DOCTYPE html><html lang="%s"><head><meta charset="utf-8"><title>%s</title></head><body>'
             % (E(q.get("hl") or "en"), E(a["title"])),
             '<div class="details-info"><div class="cover-container">'
             '<img class="cover-image" src="%s" alt="Cover art"></div>'
             '<div class="info-container"><div class="id-app-title">%s</div>'
             '<div itemprop="author"><a class="document-subtitle primary" href="%s">%s</a></div>'
             '<a class="document-subtitle category" href="%s">%s</a></div></div>'
             % (url(a.get("cover") or a["icon"]), E(a["title"]), url("/store/apps/developer?id=" + quote(dev)),
                E(dev), url("/store/apps/category/" + quote(cat)), E(cat)),
             '<div class="details-section screenshots">']
        h += ['<img class="screenshot" data-expand-to="%d" src="%s" title="%s">'
              % (i, url(s["thumb"]), E(s.get("title", ""))) for i, s in enumerate(shots)]
        h += ['<img class="full-screenshot" data-expand-target="%d" src="%s" title="%s">'
              % (i, url(s["full"]), E(s.get("title", ""))) for i, s in enumerate(shots) if s.get("full")]
        h.append('</div><div class="details-section description"><div class="text-body">%s</div></div>'
                 '<div class="details-section whatsnew">' % E(a.get("description", "")).replace("\n", "<br>"))
        h += ['<div class="recent-change">%s</div>' % E(w) for w in a.get("whatsNew", [])]
        h.append('</div><div class="details-section metadata">')
        h += ['<div class="meta-info"><div class="title">%s</div><div class="content" itemprop="%s">%s</div></div>'
              % (E(t), k, E(meta[k])) for k, t in META.items() if k in meta]
        self.send(200, "\n".join(h + ['</div></body></html>']), HTML)

    def image(self, name):
        path = os.path.join(HERE, "img", os.path.basename(name))
        if not path.endswith(".png") or not os.path.isfile(path):
            raise Fail(404, "no such image")
        with open(path, "rb") as f:
            self.send(200, f.read(), "image/png")

    # ---- sign-in
    def sign_in(self):
        tok = secrets.token_hex(16)  # letters and digits only
        TOKENS[tok] = next(iter(USERS))
        self.send(200, '<!DOCTYPE html><html><body><h1>Stand-in sign-in</h1><a href="%s/auth/result?success=%s">'
                       'Continue</a><script>location.replace(document.links[0].href)</script></body></html>'
                  % (E(self.base()), tok), HTML)

    def auth_result(self, q):
        uid = TOKENS.get(q.get("success"))
        msg = "Signed in as " + USERS[uid]["username"] if uid else "Sign-in failed: " + q.get("error", "?")
        self.send(200, "<!DOCTYPE html><html><body><p>%s</p></body></html>" % E(msg), HTML)

    # ---- social
    def users(self, uid, rest, q):
        if uid == "me":
            uid = self.user(required=True)
        if uid not in USERS:
            raise Fail(404, "no such user")
        friends = FRIENDS.get(uid, [])
        if not rest:
            out = profile(uid)
            if self.user() == uid:
                out["accessToken"] = self.token()
            return self.send(200, out)
        if rest == ["friends"] and self.user(required=True):
            return self.send_list([profile(f) for f in friends if f in USERS], q, dict)
        if rest == ["events"]:
            return self.send_list([e for e in EVENTS if e["creator"] == uid], q, creator)
        if rest == ["friend-events"]:
            return self.send_list([e for e in EVENTS if e["creator"] in friends], q, creator)
        raise Fail(404, "not found")

    def resources(self, rest, q):
        qs = q.get("q", "").strip()
        if not rest:
            return self.send_list([r for r in DATA["resources"] if search(r, qs)], q)
        r = resource(rest[0])
        comments = [c for c in COMMENTS if c["parent"] == r["_id"]]
        if rest[1:] == ["comments"]:
            return self.send_list([c for c in comments if search(c, qs)], q)
        if rest[1:] == ["comments", "timeline"]:
            # bucket index = (comment created_ts - resource created_ts) // interval
            interval, groups = int(q.get("interval") or 500), {}
            for c in sorted(comments, key=lambda c: c["created_ts"]):
                groups.setdefault(max(0, c["created_ts"] - r["created_ts"]) // interval, []).append(with_user(c))
            return self.send_list([{"index": i, "count": len(g), "items": g}
                                   for i, g in sorted(groups.items())], q, dict)
        if rest[1:] == ["summary"]:
            uid, mine = self.user(), [x for x in REACTIONS if x["resource"] == r["_id"]]
            types = sorted({x["type"] for x in mine})  # in reactionTypes order, unknown ones last
            types.sort(key=(DATA["reactionTypes"] + types).index)
            return self.send_list([{"type": t, "count": sum(x["type"] == t for x in mine),
                                    "isUserReacted": any(x["type"] == t and x["user"] == uid for x in mine)}
                                   for t in types], q, dict)
        raise Fail(404, "not found")

    def react(self, rid, rtype):
        """POST adds (or replaces) the bearer's reaction of rtype; DELETE removes it."""
        uid, rid, payload = self.user(required=True), resource(rid)["_id"], self.body()
        REACTIONS[:] = [x for x in REACTIONS if (x["resource"], x["user"], x["type"]) != (rid, uid, rtype)]
        if self.command == "POST":
            REACTIONS.append({"_id": "n%d" % next(IDS), "resource": rid, "type": rtype, "user": uid,
                              "created_ts": int(time.time()), "payload": payload})
        RECEIVED["reactions"].append({"method": self.command, "resource": rid, "type": rtype,
                                      "user": uid, "payload": payload})
        self.send(200, OK)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUBS_PORT", 8765))
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stubs: serving on http://127.0.0.1:%d" % port, file=sys.stderr, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
