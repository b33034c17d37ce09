#!/usr/bin/env python3
"""Stand-in for the publisher's magazine server (app.publisher.example/magazineServer), written
from the app's callers: ProdManager, IssueManager, AuthorizeManager, PurchaseManager, FileLoadTask,
FileSizeTask, IssuePrevData, BannerData and the ePub article links.

Start: python3 stubs/server/server.py [--host 127.0.0.1] [--port 443] [--certdir DIR]
It makes a self-signed certificate (CN app.publisher.example) with the openssl CLI in DIR when
absent, prints READY when listening and exits on SIGTERM/SIGINT. All state is in memory.

Content: content/<folder>/issue.json (guid, date, ds, name, desc, product, price, colour, modified
or moving), content/<folder>/epub/ (ePub source, zipped at start) and/or pdf.txt (pages split by
a line "---", first line of a page is its heading; made into a Helvetica text PDF at start);
content/users.json, content/subscriptions.json, content/site/ (pages and guide.txt -> guide.pdf).
Covers and banners are generated solid-colour PNGs.

Rules:
- Connect (POST, form application/udid/version) opens a session: cookie MSSESSION -> udid. Issue
  list, ic.xml, content, login, logout, check and verify need the session; an unknown one gets the
  body "disconnected", on which FileLoadTask connects again and retries (at most twice).
- Ownership: what the udid bought (verified receipts) plus what the user logged in on that udid
  owns (users.json "owns" + receipts verified while logged in). An issue has s=1 when it is free
  (product ""), its product is owned, or a subscription product is owned. ic.xml and content of
  an issue not owned answer 403.
- Check purchase: always hands out a fresh token (restore reuses it); res 0 when the product is
  in the catalogue and not yet owned, else res 1 with the reason.
- Verify purchase: receipt = purchase JSONs joined by "#$#$#"; res 0 when the seqtok was issued
  by check and every JSON parses with a catalogue productId; the products are then granted. Else
  res 1 (a part that is not JSON, e.g. the restore's diagnostic text), 2 (a product not in the
  catalogue) or 3 (a seqtok that check did not give this udid), with msg.
- Update date: an issue with "moving": true has emd/pdmd = server start time plus one minute for
  every fetch of its ic.xml so far, so after a download the next issue list shows a newer date
  (hasUpdate); others use their fixed "modified" date.
"""
import argparse, datetime, io, json, os, secrets, signal, ssl, struct, subprocess, sys, threading
import zipfile, zlib
from http.cookies import CookieError, SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HOST = "https://app.publisher.example"
API = HOST + "/magazineServer/Android"
FILES = HOST + "/magazineServer/files"
CONTENT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "content")
SEP = "#$#$#"


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def pdf_text(s):
    s = s.encode("latin-1", "replace").decode("latin-1")
    return "(" + s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")"


def make_pdf(text):
    """Text PDF: pages split by a line '---'; each page's first line is a heading."""
    pages = [[l for l in p.strip("\n").split("\n")] for p in text.split("\n---\n")]
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", None,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"]
    kids = []
    for lines in pages:
        ops = ["BT", "/F1 22 Tf", "56 770 Td", pdf_text(lines[0]) + " Tj", "/F1 13 Tf", "18 TL", "0 -36 Td"]
        for line in lines[1:]:
            ops += [pdf_text(line) + " Tj", "T*"]
        ops.append("ET")
        stream = "\n".join(ops).encode("latin-1")
        objs.append(("<< /Length %d >>\nstream\n" % len(stream)).encode("latin-1") + stream + b"\nendstream")
        kids.append(len(objs) + 1)
        objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    "/Contents %d 0 R >>" % (len(objs)))
    objs[1] = "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % k for k in kids), len(kids))
    out = bytearray(b"%PDF-1.4\n%\xe2\xe3\xcf\xd3\n")
    offsets = []
    for n, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % n + (o if isinstance(o, bytes) else o.encode("latin-1")) + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    for off in offsets:
        out += b"%010d 00000 n \n" % off
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return bytes(out)


def make_epub(folder):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(zipfile.ZipInfo("mimetype", (2026, 1, 1, 0, 0, 0)), "application/epub+zip",
                   compress_type=zipfile.ZIP_STORED)
        for root, dirs, files in os.walk(folder):
            dirs.sort()
            for f in sorted(files):
                p = os.path.join(root, f)
                name = os.path.relpath(p, folder).replace(os.sep, "/")
                if name == "mimetype":
                    continue
                with open(p, "rb") as fh:
                    z.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), fh.read(),
                               compress_type=zipfile.ZIP_DEFLATED)
    return buf.getvalue()


def date_str(dt):
    return dt.strftime("%Y-%m-%dT%H:%M:%S.") + "%03d+0000" % (dt.microsecond // 1000)


class Issue:
    def __init__(self, folder):
        with open(os.path.join(folder, "issue.json"), encoding="utf-8") as f:
            meta = json.load(f)
        self.guid, self.date, self.ds = meta["guid"], meta["date"], meta["ds"]
        self.name, self.desc = meta["name"], meta["desc"]
        self.product, self.price = meta.get("product", ""), meta.get("price", "")
        self.moving, self.modified = meta.get("moving", False), meta.get("modified", "")
        c = meta.get("colour", "808080")
        self.cover = png(300, 400, bytes.fromhex(c))
        epub_dir = os.path.join(folder, "epub")
        self.epub = make_epub(epub_dir) if os.path.isdir(epub_dir) else None
        self.art_dir = None
        if self.epub:
            self.art_dir = os.path.join(epub_dir, "OEBPS")
        pdf_src = os.path.join(folder, "pdf.txt")
        self.pdf = None
        if os.path.isfile(pdf_src):
            with open(pdf_src, encoding="utf-8") as f:
                self.pdf = make_pdf(f.read())


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.start = datetime.datetime.now(datetime.timezone.utc)
        self.issues = []
        for name in sorted(os.listdir(CONTENT), reverse=True):
            if os.path.isfile(os.path.join(CONTENT, name, "issue.json")):
                self.issues.append(Issue(os.path.join(CONTENT, name)))
        with open(os.path.join(CONTENT, "users.json"), encoding="utf-8") as f:
            users = json.load(f)
        self.passwords = {u["email"].lower(): u["password"] for u in users}
        self.user_owns = {u["email"].lower(): set(u.get("owns", [])) for u in users}
        with open(os.path.join(CONTENT, "subscriptions.json"), encoding="utf-8") as f:
            self.subs = json.load(f)
        self.sub_ids = {s["id"] for s in self.subs}
        self.catalogue = self.sub_ids | {i.product for i in self.issues if i.product}
        with open(os.path.join(CONTENT, "site", "guide.txt"), encoding="utf-8") as f:
            self.guide = make_pdf(f.read())
        self.banner_h = png(800, 120, (0xff, 0x8f, 0x00))
        self.banner_v = png(600, 150, (0x00, 0x83, 0x8f))
        self.sessions = {}      # session cookie -> udid
        self.logged = {}        # udid -> email
        self.udid_owns = {}     # udid -> set of product ids
        self.tokens = {}        # check token -> udid
        self.push = {}          # udid -> push token
        self.ic_fetches = {}    # guid -> count

    def mod_date(self, issue):
        if issue.moving:
            n = self.ic_fetches.get(issue.guid, 0)
            return date_str(self.start + datetime.timedelta(minutes=n))
        return issue.modified

    def owned(self, udid):
        owns = set(self.udid_owns.get(udid, set()))
        email = self.logged.get(udid)
        if email:
            owns |= self.user_owns.get(email, set())
        return owns

    def may_read(self, udid, issue):
        owns = self.owned(udid)
        return issue.product == "" or issue.product in owns or bool(owns & self.sub_ids)

    def find(self, guid):
        return next((i for i in self.issues if i.guid == guid), None)


def xml(root, items):
    """items: list of (name, value) or (name, list-of-items) for nested elements."""
    def render(pairs):
        out = []
        for name, val in pairs:
            if isinstance(val, list):
                out.append("<%s>%s</%s>" % (name, render(val), name))
            else:
                out.append("<%s>%s</%s>" % (name, escape(str(val)), name))
        return "".join(out)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<%s>%s</%s>\n' % (root, render(items), root)).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    server_version = "MagazineServerStandIn/1.0"
    st = None  # State, set at start

    def do_GET(self):
        self.route("GET")

    def do_HEAD(self):
        self.route("HEAD")

    def do_POST(self):
        self.route("POST")

    def send(self, code, body, ctype="text/xml; charset=utf-8", cookie=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", "MSSESSION=%s; Path=/" % cookie)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def form(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n).decode("ascii", "replace") if n else ""
        ctype = self.headers.get("Content-Type", "")
        charset = "utf-8"
        if "charset=" in ctype:
            charset = ctype.split("charset=", 1)[1].split(";")[0].strip()
        q = parse_qs(body, keep_blank_values=True, encoding=charset, errors="replace")
        return {k: v[0] for k, v in q.items()}

    def session_udid(self):
        try:
            c = SimpleCookie(self.headers.get("Cookie", ""))
        except CookieError:
            return None
        sid = c["MSSESSION"].value if "MSSESSION" in c else None
        return self.st.sessions.get(sid)

    def route(self, method):
        u = urlsplit(self.path)
        path = u.path
        query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        form = self.form() if method == "POST" else {}
        st = self.st
        parts = path.strip("/").split("/")
        # public: connect, notify, subscription list, previews, banners, pages, guide
        if path == "/magazineServer/Android/User/Connect" and method == "POST":
            return self.connect(form)
        if path == "/magazineServer/Android/Notify" and method == "POST":
            return self.notify(form)
        if path == "/magazineServer/Android/Subscriptions":
            items = [("sp", [("id", s["id"]), ("t", s["t"]), ("p", s["p"]), ("s", s["s"])]) for s in st.subs]
            return self.send(200, xml("subscriptions", items))
        if path == "/magazineServer/files/banner_h.png":
            return self.send(200, st.banner_h, "image/png")
        if path == "/magazineServer/files/banner_v.png":
            return self.send(200, st.banner_v, "image/png")
        if path == "/magazineServer/files/guide.pdf":
            return self.send(200, st.guide, "application/pdf")
        if len(parts) == 1 and parts[0] in ("external.html", "banner.html", "app.html"):
            with open(os.path.join(CONTENT, "site", parts[0]), "rb") as f:
                return self.send(200, f.read(), "text/html; charset=utf-8")
        if len(parts) == 4 and parts[:2] == ["magazineServer", "files"] and parts[3] == "preview.png":
            issue = st.find(parts[2])
            if issue:
                return self.send(200, issue.cover, "image/png")
        if len(parts) == 4 and parts[:2] == ["magazineServer", "articles"]:
            issue = st.find(parts[2])
            if issue and issue.art_dir and parts[3] in os.listdir(issue.art_dir) and parts[3].endswith(".html"):
                with open(os.path.join(issue.art_dir, parts[3]), "rb") as f:
                    return self.send(200, f.read(), "text/html; charset=utf-8")
        # session needed from here on
        known = path in ("/magazineServer/Android/Issues/List", "/magazineServer/Android/User/Login",
                         "/magazineServer/Android/User/Logout", "/magazineServer/Android/Purchase/Check",
                         "/magazineServer/Android/Purchase/Verify") \
            or (len(parts) == 5 and parts[:3] == ["magazineServer", "Android", "Issues"] and parts[4] == "ic.xml") \
            or (len(parts) == 4 and parts[:2] == ["magazineServer", "files"]
                and parts[3] in ("content.epub", "content.pdf"))
        if not known:
            return self.send(404, b"not found", "text/plain")
        with st.lock:
            udid = self.session_udid()
        if udid is None:
            return self.send(200, b"disconnected", "text/plain")
        if path.endswith("/Issues/List"):
            return self.issue_list(udid)
        if path.endswith("/User/Login") and method == "POST":
            return self.login(udid, form)
        if path.endswith("/User/Logout") and method == "POST":
            with st.lock:
                st.logged.pop(udid, None)
            return self.send(200, xml("logout", [("lg", 0), ("i", "Logged out")]))
        if path.endswith("/Purchase/Check"):
            return self.check(udid, query.get("productId", ""))
        if path.endswith("/Purchase/Verify") and method == "POST":
            return self.verify(udid, form)
        issue = st.find(parts[-2] if parts[-1] == "ic.xml" else parts[2])
        if issue is None:
            return self.send(404, b"no such issue", "text/plain")
        with st.lock:
            allowed = st.may_read(udid, issue)
        if not allowed:
            return self.send(403, b"not purchased", "text/plain")
        if parts[-1] == "ic.xml":
            return self.issue_changes(issue)
        data = issue.epub if parts[3] == "content.epub" else issue.pdf
        if data is None:
            return self.send(404, b"no such format", "text/plain")
        return self.send(200, data, "application/epub+zip" if parts[3] == "content.epub" else "application/pdf")

    def connect(self, form):
        st = self.st
        if not form.get("application"):
            return self.send(200, xml("connect", [("lg", 0), ("i", "Unknown application")]))
        sid = secrets.token_hex(16)
        with st.lock:
            st.sessions[sid] = form.get("udid", "")
        items = [("lg", 1), ("i", "Connected"),
                 ("bil", API + "/Issues/List"), ("au", API + "/User/Login"), ("dau", API + "/User/Logout"),
                 ("cpcm", API + "/Purchase/Check"), ("vp", API + "/Purchase/Verify"), ("sp", 1),
                 ("pl", API + "/Subscriptions"), ("nut", API + "/Notify"),
                 ("bah", FILES + "/banner_h.png"), ("bav", FILES + "/banner_v.png"), ("bau", HOST + "/banner.html"),
                 ("al", HOST + "/app.html"), ("sm", "Read the Publisher magazine on Android")]
        return self.send(200, xml("connect", items), cookie=sid)

    def notify(self, form):
        udid, token = form.get("udid", ""), form.get("token", "")
        if not token:
            return self.send(200, xml("notify", [("res", 1), ("msg", "Missing token")]))
        with self.st.lock:
            self.st.push[udid] = token
        return self.send(200, xml("notify", [("res", 0), ("msg", "Registered")]))

    def issue_list(self, udid):
        st = self.st
        items = []
        with st.lock:
            for i in st.issues:
                e = [("g", i.guid), ("d", i.date + "T00:00:00.000+0000"), ("ds", i.ds), ("n", i.name),
                     ("de", i.desc), ("ic", API + "/Issues/%s/ic.xml" % i.guid),
                     ("s", 1 if st.may_read(udid, i) else 0), ("pr", FILES + "/%s/preview.png" % i.guid),
                     ("spi", i.product), ("pc", i.price)]
                if i.epub:
                    e.append(("emd", st.mod_date(i)))
                if i.pdf:
                    e.append(("pdmd", st.mod_date(i)))
                items.append(("i", e))
        return self.send(200, xml("issues", items))

    def issue_changes(self, issue):
        st = self.st
        with st.lock:
            if issue.moving:
                st.ic_fetches[issue.guid] = st.ic_fetches.get(issue.guid, 0) + 1
            d = st.mod_date(issue)
        items = []
        if issue.epub:
            items += [("eu", FILES + "/%s/content.epub" % issue.guid), ("es", len(issue.epub)), ("emd", d)]
        if issue.pdf:
            items += [("pdu", FILES + "/%s/content.pdf" % issue.guid), ("pds", len(issue.pdf)), ("pdmd", d)]
        return self.send(200, xml("changes", items))

    def login(self, udid, form):
        st = self.st
        email, password = form.get("email", "").strip().lower(), form.get("password", "")
        if email not in st.passwords:
            return self.send(200, xml("login", [("lg", 0), ("i", "Unknown user")]))
        if st.passwords[email] != password:
            return self.send(200, xml("login", [("lg", 0), ("i", "Wrong password")]))
        with st.lock:
            st.logged[udid] = email
        return self.send(200, xml("login", [("lg", 1), ("i", "Logged in as " + email)]))

    def check(self, udid, product):
        st = self.st
        tok = secrets.token_hex(12)
        with st.lock:
            st.tokens[tok] = udid
            owns = st.owned(udid)
            subscribed = bool(owns & st.sub_ids)
        if product not in st.catalogue:
            res, msg = 1, "Unknown product: " + product
        elif product in owns or (subscribed and product not in st.sub_ids):
            res, msg = 1, "You already own this product"
        else:
            res, msg = 0, "OK"
        return self.send(200, xml("check", [("res", res), ("msg", msg), ("tok", tok)]))

    def verify(self, udid, form):
        st = self.st
        products = []
        for part in form.get("receipt", "").split(SEP):
            try:
                data = json.loads(part)
                ids = [data["productId"]] if "productId" in data else []
            except (ValueError, TypeError, AttributeError):
                return self.send(200, xml("verify", [("res", 1), ("msg", "No purchases to verify")]))
            if not ids or any(p not in st.catalogue for p in ids):
                return self.send(200, xml("verify", [("res", 2), ("msg", "Unknown product in receipt")]))
            products += ids
        with st.lock:
            if st.tokens.get(form.get("seqtok", "")) != udid:
                return self.send(200, xml("verify", [("res", 3), ("msg", "Invalid sequence token")]))
            st.udid_owns.setdefault(udid, set()).update(products)
            email = st.logged.get(udid)
            if email:
                st.user_owns.setdefault(email, set()).update(products)
        return self.send(200, xml("verify", [("res", 0), ("msg", "Verified: " + ", ".join(products))]))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    ctx = None

    def finish_request(self, request, client_address):
        try:
            conn = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            Handler(conn, client_address, self)
        finally:
            try:
                conn.close()
            except OSError:
                pass


def ensure_cert(certdir):
    os.makedirs(certdir, exist_ok=True)
    cert, key = os.path.join(certdir, "server.crt"), os.path.join(certdir, "server.key")
    if not (os.path.isfile(cert) and os.path.isfile(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=app.publisher.example", "-addext", "subjectAltName=DNS:app.publisher.example",
                        "-keyout", key, "-out", cert], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def main():
    ap = argparse.ArgumentParser(description="Magazine server stand-in")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--certdir", default=os.path.join(os.environ.get("TMPDIR", "/tmp"), "magazine-server-cert"))
    args = ap.parse_args()
    cert, key = ensure_cert(args.certdir)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    Handler.st = State()
    server = Server((args.host, args.port), Handler)
    server.ctx = ctx
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("READY", flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
