#!/usr/bin/env python3
"""Stand-in for the fleet web service that the app calls (GeocarAsynckTask), which can't be had here.

A small HTTP server on 127.0.0.1 that answers the app's five calls from the data file beside it
(fleet_data.json), computing each answer from that data and the request. Standard library only.

    python3 stubs/fleet_server.py PORT [DATA_FILE]

PORT 0 picks a free port. The first line printed is the port it listens on. Point the app at it with
-Dgeocar.server.url=http://127.0.0.1:PORT/public/.

Data times are written relative to when the server started, so the data never goes stale: a
point is ["-1 08:00", ...] (that time, in UTC, that many days from that day) or [25, ...] (25
minutes before the start).
Track points are [time, lat, lon, per, vel, km, address]: per "12" ignition on, "7" off; km is
the odometer in metres. A session's licence is always temporary ("ltemp": true).
"""
import datetime
import hashlib
import json
import math
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from zoneinfo import ZoneInfo

UTC = datetime.timezone.utc


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest()


def instant(when, now):
    """The moment a data time stands for, as a UTC datetime."""
    if isinstance(when, (int, float)):
        return now - datetime.timedelta(minutes=when)
    days, clock = when.split()
    hour, minute = map(int, clock.split(":"))
    day = now.date() + datetime.timedelta(days=int(days))
    return datetime.datetime(day.year, day.month, day.day, hour, minute, tzinfo=UTC)


def ms(moment):
    return int(moment.timestamp() * 1000)


class Fleet:
    def __init__(self, data):
        self.data = data
        self.started = datetime.datetime.now(UTC)
        self.lock = threading.Lock()

    def account(self, req):
        for acc in self.data["accounts"]:
            if req.get("user") == sha1(acc["user"]) and req.get("pwd") == sha1(acc["password"]):
                return acc
        return None

    def track(self, vehicle):
        """The vehicle's points, oldest first, each with its moment."""
        return sorted(((instant(p[0], self.started), p) for p in vehicle["track"]), key=lambda pt: pt[0])

    def login_info(self, req, now):
        acc = self.account(req)
        if acc is None:
            return {"status": 0, "result": None}
        return {"status": 1, "result": {"name": acc["company"], "ltemp": True}}

    def appdatav2(self, req, now):
        acc = self.account(req)
        if acc is None:
            return {"status": 0, "result": None}
        fleets = {f["i"]: f["n"] for f in acc["fleets"]}
        vehicles = [self.vehicle_state(v, fleets, now) for v in acc["vehicles"]]
        alerts = []
        for alert in acc["alerts"]:
            if not alert["events"]:
                continue
            events = sorted(({"id": e["id"], "dh": ms(instant(e["at"], self.started)), "val": e["val"]}
                             for e in alert["events"]), key=lambda e: -e["dh"])
            plate = next(v["mat"] for v in acc["vehicles"] if v["id"] == alert["viat"])
            item = {"tip": alert["tip"], "id": alert["id"], "dh": events[0]["dh"], "plate": plate,
                    "viat": alert["viat"], "evs": json.dumps(events), "nevs": len(events)}
            if "i" in alert:
                item["i"] = alert["i"] if isinstance(alert["i"], str) else json.dumps(alert["i"])
            alerts.append(item)
        return {"status": 1, "result": {"f": [{"i": i, "n": n} for i, n in fleets.items()],
                                         "v": vehicles, "a": {"l": alerts}}}

    def vehicle_state(self, v, fleets, now):
        points = self.track(v)
        moment, last = points[-1]
        direction = None
        if len(points) > 1:
            prev = points[-2][1]
            dlat, dlon = last[1] - prev[1], (last[2] - prev[2]) * math.cos(math.radians(last[1]))
            if dlat or dlon:
                direction = round(math.degrees(math.atan2(dlon, dlat)) % 360, 1)
        can = v.get("can") or {}
        return {"id": v["id"], "mat": v["mat"], "lat": last[1], "lon": last[2], "tloc": last[6],
                "vel": last[4], "ign": last[3], "ldh": int(moment.timestamp()),
                "kms": v["odo"] + last[5] // 1000, "icon": v["icon"],
                "lcom": int((now - moment).total_seconds()), "dir": direction, "fid": v.get("fid"),
                "fleet": fleets.get(v.get("fid")), "cond": v.get("cond"), "tsub": v["tsub"],
                "cfuel": can.get("fuel"), "crunt": can.get("runtime"), "crpm": can.get("rpm"),
                "ctemp": can.get("temp")}

    def last_path(self, req, now):
        acc = self.account(req)
        vehicle = acc and next((v for v in acc["vehicles"] if v["id"] == req.get("imei")), None)
        if vehicle is None:
            return {"status": 0, "result": None}
        zone = ZoneInfo(req.get("tz") or "UTC")
        start = datetime.datetime.strptime(req["day"], "%Y-%m-%d").replace(tzinfo=zone)
        end = start + datetime.timedelta(days=1)
        return {"status": 1, "result": [
            {"lat": str(p[1]), "lon": str(p[2]), "per": p[3], "dh": ms(moment), "km": p[5],
             "vel": p[4], "addr": p[6]}
            for moment, p in self.track(vehicle) if start <= moment < end]}

    def alertsreaded(self, req, now):
        acc = self.account(req)
        if acc is None:
            return {"status": 0, "result": None}
        ids = set(req.get("ids") or [])
        removed = False
        for alert in acc["alerts"]:
            kept = [e for e in alert["events"] if e["id"] not in ids]
            removed = removed or len(kept) < len(alert["events"])
            alert["events"] = kept
        return {"status": 1, "result": removed}

    def alecrainfo(self, req, now):
        acc = self.account(req)
        vehicle = acc and next((v for v in acc["vehicles"] if v["id"] == req.get("idviat")), None)
        if vehicle is None:
            return {"status": 1 if acc else 0, "result": None}
        wanted = datetime.datetime.fromtimestamp(req["dh"] / 1000, UTC)
        moment, p = min(self.track(vehicle), key=lambda pt: abs(pt[0] - wanted))
        return {"status": 1, "result": {"rua": p[6], "lat": p[1], "lon": p[2]}}


def handler(fleet):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            call = self.path.split("?")[0].rsplit("/", 1)[-1].replace(".json", "")
            answer = getattr(fleet, call, None) if call in CALLS else None
            if answer is None:
                self.send_error(404)
                return
            try:
                req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
                with fleet.lock:
                    body = json.dumps(answer(req, datetime.datetime.now(UTC))).encode("utf-8")
            except (ValueError, KeyError, TypeError) as e:
                self.send_error(400, str(e))
                return
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            sys.stderr.write("fleet_server: " + fmt % args + "\n")

    return Handler


CALLS = ("login_info", "appdatav2", "last_path", "alertsreaded", "alecrainfo")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "fleet_data.json")
    with open(path, encoding="utf-8") as f:
        fleet = Fleet(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(fleet))
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
