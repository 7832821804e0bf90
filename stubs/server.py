#!/usr/bin/env python3
"""Stand-in for the RalneRia app's own server (accounts, licence, payments, balance, favourites,
promotion), which can't be had here. Python 3 standard library only; everything lives in memory.

It serves every path of the app's PromotionPublicApi and PromotionAuthenticatedApi plus
GET /health. Sign-in is a plain stand-in: users and tokens in memory, and registration and
password-reset codes printed on this console. It is a licence server, so it always refuses: the
licence is never valid, free-trial claims, card keys and playback sessions are refused. Payment
and recharge orders are created Pending and nothing here marks them paid, so a purchase with the
balance is refused for want of balance. Favourites, devices and the promotion data (referral,
points, tasks, messages, withdrawals, partnership, real name) do their real work in memory.
Staff review has no stand-in: with --approve-reviews a partnership application is stored Active
and a real-name submission Approved as they come in; without it both stay under review.

Usage: python3 stubs/server.py PORT [--announcement TEXT] [--approve-reviews]
"""
import json
import random
import re
import secrets
import sys
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
USERS = {}            # user name -> user record
PENDING_REGISTRATIONS = {}  # e-mail -> registration awaiting its code
RESET_CODES = {}      # e-mail -> code
ACCESS_TOKENS = {}    # token -> (user name, expiry)
REFRESH_TOKENS = {}   # token -> (user name, expiry)
CODE_COOLDOWN_SECONDS = 60
POINTS_PER_HOUR = 100
REFERRAL_POINTS = 50
MAX_RECHARGE = 1000.0
PRODUCTS = [
    {"productCode": "month", "name": "月卡", "amount": 30.0, "originalAmount": 45.0, "type": "Calendar",
     "durationValue": 1, "durationUnit": 2, "isRecommended": True},
    {"productCode": "hours10", "name": "10 小时", "amount": 12.0, "type": "Timed", "timedHours": 10},
    {"productCode": "custom", "name": "自选时长", "type": "CustomTimed"},
    {"productCode": "lifetime", "name": "永久会员", "amount": 1200.0, "type": "Permanent", "isPermanent": True},
]
HOURLY_PRICE = 1.5


class ApiError(Exception):
    def __init__(self, status, code, message, retry_after=None):
        super().__init__(message)
        self.status, self.code, self.message, self.retry_after = status, code, message, retry_after


def now():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def paged(items, query, index_name="pageIndex"):
    page = max(1, int(query.get(index_name, ["1"])[0]))
    size = max(1, int(query.get("pageSize", ["20"])[0]))
    chunk = items[(page - 1) * size: page * size]
    result = {"items": chunk, "totalCount": len(items), "hasNextPage": page * size < len(items)}
    result["pageIndex" if index_name == "pageIndex" else "page"] = page
    if index_name == "pageIndex":
        result["pageSize"] = size
    return result


def require(body, *names):
    for name in names:
        if not str(body.get(name) or "").strip():
            raise ApiError(400, "Request:Invalid", f"缺少 {name}")


def strong_password(password):
    return 8 <= len(password) <= 128 and any(c.isalpha() for c in password) and any(c.isdigit() for c in password)


def issue_tokens(user_name):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    access_expiry, refresh_expiry = now() + timedelta(minutes=15), now() + timedelta(days=30)
    ACCESS_TOKENS[access] = (user_name, access_expiry)
    REFRESH_TOKENS[refresh] = (user_name, refresh_expiry)
    return {"accessToken": access, "refreshToken": refresh,
            "accessTokenExpiresAt": iso(access_expiry), "refreshTokenExpiresAt": iso(refresh_expiry)}


def find_user(identifier):
    identifier = identifier.strip()
    return USERS.get(identifier) or next((u for u in USERS.values() if u["email"].lower() == identifier.lower()), None)


def new_user(user_name, email, password, referral_code):
    referrer = next((u for u in USERS.values() if u["referralCode"] == (referral_code or "").upper()), None)
    user = {
        "userName": user_name, "email": email, "password": password, "referralCode": secrets.token_hex(3).upper(),
        "referredBy": referrer["userName"] if referrer else None, "registeredAt": iso(now()),
        "devices": {}, "addresses": {}, "orders": [], "recharges": [], "transactions": [], "balance": 0.0,
        "points": 0, "pointLedger": [], "firstShareCompleted": False, "messages": [], "realName": None,
        "partnership": None, "withdrawals": [], "commissionLedger": [],
    }
    user["messages"].append({"id": uuid.uuid4().hex, "messageType": "Welcome", "title": "欢迎加入 RalneRia",
                             "body": f"你的邀请码是 {user['referralCode']}，邀请好友注册可得积分。",
                             "isRead": False, "createdAt": iso(now())})
    if referrer:
        add_points(referrer, REFERRAL_POINTS, "Referral", f"邀请 {user_name} 注册")
    USERS[user_name] = user
    return user


def add_points(user, amount, source, description):
    user["points"] += amount
    user["pointLedger"].insert(0, {"id": uuid.uuid4().hex, "amount": amount, "balanceAfter": user["points"],
                                   "type": "Earn" if amount > 0 else "Spend", "source": source,
                                   "description": description, "createdAt": iso(now())})


def me(user):
    return {"userName": user["userName"], "email": user["email"], "isActive": True,
            "hasClaimedFreeTrial": False, "canClaimFreeTrial": False}


def license_summary(user):
    return {"status": "Inactive", "isValid": False, "isPermanent": False, "expiresAt": None,
            "timedRemainingSeconds": 0, "boundDevices": len(user["devices"]), "maxDevices": 3}


def product(code):
    found = next((p for p in PRODUCTS if p["productCode"] == code), None)
    if not found:
        raise ApiError(400, "Licensing:InvalidDuration", "商品不存在")
    return found


def product_amount(code, timed_hours):
    item = product(code)
    if item["type"] == "CustomTimed":
        if not timed_hours or int(timed_hours) <= 0:
            raise ApiError(400, "Licensing:InvalidDuration", "请选择购买时长")
        return round(int(timed_hours) * HOURLY_PRICE, 2)
    return item["amount"]


def referred_users(user):
    return [u for u in USERS.values() if u["referredBy"] == user["userName"]]


def commission_enabled(user):
    return bool(user["partnership"]) and user["partnership"]["status"] == "Active"


def commission_overview(user):
    earned = sum(e["amount"] for e in user["commissionLedger"])
    withdrawn = sum(w["amount"] for w in user["withdrawals"])
    return {"realNameStatus": user["realName"]["status"] if user["realName"] else None,
            "availableBalance": round(earned - withdrawn, 2), "pendingAmount": 0.0,
            "totalEarned": round(earned, 2), "minimumWithdrawalAmount": 10.0}


# ---- public API -------------------------------------------------------------------------------

def login(body, **_):
    require(body, "identifier", "password")
    user = find_user(body["identifier"])
    if not user or user["password"] != body["password"]:
        raise ApiError(401, "Auth:InvalidCredentials", "用户名或密码错误")
    return issue_tokens(user["userName"])


def refresh(body, **_):
    entry = REFRESH_TOKENS.pop(body.get("refreshToken", ""), None)
    if not entry or entry[1] < now():
        raise ApiError(401, "Auth:InvalidRefreshToken", "登录状态已失效")
    return issue_tokens(entry[0])


def logout(body, **_):
    REFRESH_TOKENS.pop(body.get("refreshToken", ""), None)
    return None


def analytics(body, **_):
    return {"accepted": len(body.get("events") or [])}


def send_code(store, email, make):
    pending = store.get(email)
    if pending and (now() - pending["sentAt"]).total_seconds() < CODE_COOLDOWN_SECONDS:
        left = CODE_COOLDOWN_SECONDS - int((now() - pending["sentAt"]).total_seconds())
        raise ApiError(429, "Auth:RegistrationCodeCooldown", "验证码发送过于频繁", retry_after=left)
    code = f"{random.randint(0, 999999):06d}"
    store[email] = dict(make(), code=code, sentAt=now())
    return code


def register_code(body, **_):
    require(body, "userName", "email", "password")
    if body["userName"] in USERS:
        raise ApiError(409, "Auth:UserNameAlreadyExists", "用户名已存在")
    if any(u["email"].lower() == body["email"].lower() for u in USERS.values()):
        raise ApiError(409, "Auth:EmailAlreadyRegistered", "邮箱已注册")
    if not strong_password(body["password"]):
        raise ApiError(400, "Auth:PasswordPolicy", "密码不符合要求")
    code = send_code(PENDING_REGISTRATIONS, body["email"].lower(),
                     lambda: {"userName": body["userName"], "email": body["email"], "password": body["password"],
                              "referralCode": body.get("referralCode")})
    print(f"[register] code for {body['email']}: {code}", flush=True)
    return {"retryAfter": CODE_COOLDOWN_SECONDS}


def register_confirm(body, **_):
    pending = PENDING_REGISTRATIONS.get(str(body.get("email", "")).lower())
    if not pending or pending["code"] != str(body.get("code", "")).strip():
        raise ApiError(400, "Auth:InvalidRegistrationCode", "验证码错误或已过期")
    del PENDING_REGISTRATIONS[pending["email"].lower()]
    return me(new_user(pending["userName"], pending["email"], pending["password"],
                       body.get("referralCode") or pending["referralCode"]))


def reset_code(body, **_):
    require(body, "email")
    email = body["email"].lower()
    if find_user(email):
        code = send_code(RESET_CODES, email, dict)
        print(f"[password-reset] code for {body['email']}: {code}", flush=True)
    return {"retryAfter": CODE_COOLDOWN_SECONDS}


def reset_confirm(body, **_):
    email = str(body.get("email", "")).lower()
    pending = RESET_CODES.get(email)
    if not pending or pending["code"] != str(body.get("code", "")).strip():
        raise ApiError(400, "Auth:InvalidPasswordResetCode", "验证码错误或已过期")
    if not strong_password(body.get("newPassword", "")):
        raise ApiError(400, "Auth:PasswordPolicy", "密码不符合要求")
    del RESET_CODES[email]
    find_user(email)["password"] = body["newPassword"]
    return None


def announcement(**_):
    text = ANNOUNCEMENT.get("text")
    return {"isPublished": bool(text), "clientContent": {"text": text, "images": []} if text else None}


# ---- signed-in API ----------------------------------------------------------------------------

def refuse_playback(user, body, **_):
    raise ApiError(403, "Licensing:NoValidLicense", "当前账号没有有效的播放授权")


def refuse_heartbeat(user, body, **_):
    raise ApiError(403, "Licensing:InvalidPlaybackSession", "播放会话不存在")


def close_playback(user, body, **_):
    return None


def get_license(user, **_):
    return license_summary(user)


def list_addresses(user, **_):
    return list(user["addresses"].values())


def upsert_address(user, body, **_):
    require(body, "name", "url")
    address_id = body.get("id") or next((a["id"] for a in user["addresses"].values() if a["url"].lower() == body["url"].lower()), None)
    address_id = address_id or uuid.uuid4().hex
    user["addresses"][address_id] = {"id": address_id, "name": body["name"], "url": body["url"],
                                     "platform": body.get("platform"), "remark": body.get("remark")}
    return user["addresses"][address_id]


def delete_address(user, address_id, **_):
    if user["addresses"].pop(address_id, None) is None:
        raise ApiError(404, "Addresses:NotFound", "常用地址不存在")
    return None


def list_devices(user, **_):
    return list(user["devices"].values())


def unbind_device(user, device_id, **_):
    if user["devices"].pop(device_id, None) is None:
        raise ApiError(404, "Devices:NotFound", "设备不存在")
    return None


def messages(user, query, **_):
    items = user["messages"]
    if query.get("unreadOnly", ["false"])[0] == "true":
        items = [m for m in items if not m["isRead"]]
    return paged(items, query)


def mark_read(user, message_id, **_):
    message = next((m for m in user["messages"] if m["id"] == message_id), None)
    if not message:
        raise ApiError(404, "Messages:NotFound", "消息不存在")
    message["isRead"] = True
    return None


def weekly_report(user, query, **_):
    start = now() - timedelta(days=now().weekday())
    week = [u for u in referred_users(user) if u["registeredAt"] >= iso(start.replace(hour=0, minute=0, second=0))]
    earned = sum(e["amount"] for e in user["pointLedger"] if e["amount"] > 0 and e["createdAt"] >= iso(start))
    return {"weekStart": start.strftime("%Y-%m-%d"), "newReferrals": len(week), "paidReferrals": 0,
            "pointsEarned": earned, "commissionEarned": 0.0}


def points(user, **_):
    return {"balance": user["points"], "pointsPerTimedHour": POINTS_PER_HOUR, "timedHoursPerRedemptionUnit": 1}


def point_ledger(user, query, **_):
    return paged(user["pointLedger"], query)


def redeem_points(user, body, **_):
    amount = int(body.get("points") or 0)
    if amount <= 0 or amount % POINTS_PER_HOUR:
        raise ApiError(400, "Rewards:InvalidRedemption", "兑换积分不符合兑换单位")
    if amount > user["points"]:
        raise ApiError(400, "Rewards:InsufficientPoints", "推广积分不足")
    add_points(user, -amount, "Redemption", f"兑换 {amount // POINTS_PER_HOUR} 小时")
    return {"requestId": body.get("requestId", ""), "points": amount,
            "grantedSeconds": amount // POINTS_PER_HOUR * 3600, "pointsBalance": user["points"]}


def commission(user, **_):
    return commission_overview(user)


def commission_rules(user, **_):
    return {"version": 1, "tiers": [{"tier": 1, "minimumValidPaidAmount": 0.0, "ratePercent": 10.0},
                                    {"tier": 2, "minimumValidPaidAmount": 500.0, "ratePercent": 15.0}]}


def tier_progress(user, **_):
    return {"ruleVersion": 1, "directReferrals": [
        {"referredUserId": u["userName"], "referredUserName": u["userName"], "validPaidAmount": 0.0,
         "currentTier": 1, "currentRatePercent": 10.0, "nextTierMinimumValidPaidAmount": 500.0,
         "nextTierRatePercent": 15.0, "amountToNextTier": 500.0, "tierProgressPercent": 0.0}
        for u in referred_users(user)]}


def commission_ledger(user, query, **_):
    items = user["commissionLedger"]
    if query.get("status"):
        items = [e for e in items if e["status"] == query["status"][0]]
    return paged(items, query)


def withdrawals(user, **_):
    return user["withdrawals"]


def create_withdrawal(user, body, **_):
    overview = commission_overview(user)
    if overview["realNameStatus"] != "Approved":
        raise ApiError(400, "Rewards:RealNameRequired", "请先完成实名认证")
    amount = float(body.get("amount") or 0)
    if amount < overview["minimumWithdrawalAmount"] or not body.get("payoutChannel") or len(str(body.get("payoutAccount", ""))) < 3:
        raise ApiError(400, "Rewards:InvalidWithdrawal", "提现信息无效")
    if amount > overview["availableBalance"]:
        raise ApiError(400, "Rewards:InsufficientCommission", "可提现佣金余额不足")
    withdrawal = {"id": uuid.uuid4().hex, "amount": amount, "payoutChannel": body["payoutChannel"],
                  "status": "Pending", "createdAt": iso(now())}
    user["withdrawals"].insert(0, withdrawal)
    return withdrawal


def get_me(user, **_):
    return me(user)


def change_password(user, body, **_):
    if body.get("currentPassword") != user["password"]:
        raise ApiError(400, "Auth:InvalidCredentials", "当前密码不正确")
    if not strong_password(body.get("newPassword", "")):
        raise ApiError(400, "Auth:PasswordPolicy", "密码不符合要求")
    user["password"] = body["newPassword"]
    return None


def tasks(user, **_):
    done = user["firstShareCompleted"]
    return {"segment": "Newcomer", "benefits": [], "tasks": [
        {"id": "first-share", "code": "first-share", "title": "首次分享", "description": "分享邀请链接给好友",
         "status": "Completed" if done else "Pending", "progress": 1 if done else 0, "target": 1,
         "rewardPoints": 20, "rewardSeconds": 0, "completedAt": None}]}


def complete_first_share(user, body, **_):
    if not user["firstShareCompleted"]:
        user["firstShareCompleted"] = True
        add_points(user, 20, "Task", "首次分享")
    return tasks(user)["tasks"][0]


def referral_link_for(user, base, channel=None):
    return f"{base}register?ref={user['referralCode']}" + (f"&channel={channel}" if channel else "")


def materials(user, query, base, **_):
    link = referral_link_for(user, base, (query.get("channel") or [None])[0])
    return paged([{"id": "invite", "title": "邀请好友", "content": f"我在用 RalneRia 听直播，用我的邀请码 {user['referralCode']} 注册：{link}",
                   "url": link}], query)


def referral(user, base, **_):
    referred = referred_users(user)
    today = iso(now())[:10]
    return {"referralCode": user["referralCode"], "pointsBalance": user["points"],
            "todaySuccessfulReferrals": sum(1 for u in referred if u["registeredAt"][:10] == today),
            "totalSuccessfulReferrals": len(referred), "referralLink": referral_link_for(user, base),
            "registrationPoints": REFERRAL_POINTS, "pointsPerTimedHour": POINTS_PER_HOUR,
            "commissionEnabled": commission_enabled(user),
            "commissionApplicationStatus": user["partnership"]["status"] if user["partnership"] else None}


def referral_link(user, query, base, **_):
    channel = (query.get("channel") or [None])[0]
    return {"url": referral_link_for(user, base, channel), "referralCode": user["referralCode"], "channel": channel}


def invitations(user, query, **_):
    return paged([{"referredUserId": u["userName"], "referredUserName": u["userName"], "registeredAt": u["registeredAt"],
                   "hasPaid": False, "status": "Registered"} for u in referred_users(user)], query)


def partnership(user, **_):
    if not user["partnership"]:
        raise ApiError(404, "Partnership:NotFound", "尚未申请")
    return user["partnership"]


def apply_partnership(user, body, **_):
    require(body, "resourceType", "contactName", "contactInformation")
    contact = body["contactInformation"]
    user["partnership"] = {"id": uuid.uuid4().hex, "status": "Active" if REVIEWS["approve"] else "PendingReview",
                           "resourceType": body["resourceType"],
                           "contactName": body["contactName"], "contactInformationMasked": contact[:2] + "***" + contact[-2:],
                           "submittedAt": iso(now()), "reviewNote": None}
    return user["partnership"]


def submit_real_name(user, body, **_):
    require(body, "legalName", "identityNumber")
    if user["realName"]:
        raise ApiError(409, "Rewards:RealNameAlreadySubmitted", "实名认证已提交")
    user["realName"] = {"id": uuid.uuid4().hex, "status": "Approved" if REVIEWS["approve"] else "Pending",
                        "submittedAt": iso(now())}
    return user["realName"]


def balance(user, **_):
    return {"balance": user["balance"], "updatedAt": iso(now())}


def balance_transactions(user, query, **_):
    return paged(user["transactions"], query, index_name="page")


def refuse_free_trial(user, **_):
    raise ApiError(403, "FreeTrial:NotEligible", "当前账号暂不满足免费体验条件")


def refuse_card(user, body, **_):
    raise ApiError(404, "Licensing:InvalidCard", "卡密无效")


def payment_products(user, **_):
    return PRODUCTS


def order_view(order):
    return {key: order[key] for key in ("orderId", "productCode", "amount", "status", "paymentUrl", "qrCodeUrl",
                                        "createdAt", "paidAt", "expiresAt")}


def create_order(user, body, base, **_):
    amount = product_amount(body.get("productCode"), body.get("timedHours"))
    order_id = uuid.uuid4().hex[:16]
    order = {"orderId": order_id, "productCode": body["productCode"], "amount": amount, "status": "Pending",
             "paymentUrl": f"{base}pay/{order_id}", "qrCodeUrl": None, "createdAt": iso(now()), "paidAt": None,
             "expiresAt": iso(now() + timedelta(minutes=15))}
    user["orders"].insert(0, order)
    return order_view(order)


def expire_orders(user):
    for order in user["orders"]:
        if order["status"] == "Pending" and order["expiresAt"] < iso(now()):
            order["status"] = "Expired"


def get_order(user, order_id, **_):
    expire_orders(user)
    order = next((o for o in user["orders"] if o["orderId"] == order_id), None)
    if not order:
        raise ApiError(404, "Payment:OrderNotFound", "订单不存在")
    return order_view(order)


def list_orders(user, query, **_):
    expire_orders(user)
    status = (query.get("status") or [None])[0]
    return paged([order_view(o) for o in user["orders"] if not status or o["status"] == status], query, index_name="page")


def purchase_with_balance(user, body, **_):
    amount = product_amount(body.get("productCode"), body.get("timedHours"))
    if user["balance"] < amount:
        raise ApiError(400, "Licensing:InsufficientBalance", "余额不足")
    raise ApiError(403, "Licensing:NoValidLicense", "授权服务暂不开通套餐")


def create_recharge(user, body, base, **_):
    amount = float(body.get("amount") or 0)
    if amount <= 0 or amount > MAX_RECHARGE:
        raise ApiError(400, "Licensing:InvalidRechargeAmount", "充值金额不符合要求")
    order_id = uuid.uuid4().hex[:16]
    order = {"orderId": order_id, "amount": amount, "status": "Pending", "paymentUrl": f"{base}pay/{order_id}", "qrCodeUrl": None}
    user["recharges"].insert(0, order)
    return order


def get_recharge(user, order_id, **_):
    order = next((o for o in user["recharges"] if o["orderId"] == order_id), None)
    if not order:
        raise ApiError(404, "Licensing:InvalidCard", "充值订单不存在")
    return order


def recharge_suggestion(user, query, **_):
    code = (query.get("productCode") or [""])[0]
    amount = product_amount(code, (query.get("timedHours") or [None])[0])
    shortfall = max(0.0, round(amount - user["balance"], 2))
    steps, left = [], shortfall
    while left > 0:
        steps.append(min(MAX_RECHARGE, left))
        left = round(left - steps[-1], 2)
    return {"productCode": code, "productAmount": amount, "balance": user["balance"], "shortfall": shortfall,
            "canPurchaseWithBalance": shortfall == 0, "maxRechargeAmount": MAX_RECHARGE, "suggestedAmounts": steps}


PUBLIC = [
    ("POST", r"/api/client/auth/login", login),
    ("POST", r"/api/client/auth/refresh", refresh),
    ("POST", r"/api/client/auth/logout", logout),
    ("POST", r"/api/client/analytics/anonymous", analytics),
    ("POST", r"/api/client/auth/register/code", register_code),
    ("POST", r"/api/client/auth/register/confirm", register_confirm),
    ("POST", r"/api/client/auth/password-reset/code", reset_code),
    ("POST", r"/api/client/auth/password-reset/confirm", reset_confirm),
    ("GET", r"/api/client/announcement", announcement),
]
SIGNED_IN = [
    ("POST", r"/api/client/playback/session", refuse_playback),
    ("POST", r"/api/client/playback/heartbeat", refuse_heartbeat),
    ("POST", r"/api/client/playback/close", close_playback),
    ("GET", r"/api/client/license", get_license),
    ("GET", r"/api/client/common-addresses", list_addresses),
    ("POST", r"/api/client/common-addresses", upsert_address),
    ("DELETE", r"/api/client/common-addresses/(?P<address_id>[^/]+)", delete_address),
    ("GET", r"/api/client/devices", list_devices),
    ("POST", r"/api/client/devices/(?P<device_id>[^/]+)/unbind", unbind_device),
    ("GET", r"/api/client/promotion/messages", messages),
    ("POST", r"/api/client/promotion/messages/(?P<message_id>[^/]+)/read", mark_read),
    ("GET", r"/api/client/promotion/weekly-report", weekly_report),
    ("GET", r"/api/client/rewards/points", points),
    ("GET", r"/api/client/rewards/points/ledger", point_ledger),
    ("POST", r"/api/client/rewards/points/redemptions", redeem_points),
    ("GET", r"/api/client/rewards/commission", commission),
    ("GET", r"/api/client/rewards/commission/rules", commission_rules),
    ("GET", r"/api/client/rewards/commission/tier-progress", tier_progress),
    ("GET", r"/api/client/rewards/commission/ledger", commission_ledger),
    ("GET", r"/api/client/rewards/withdrawals", withdrawals),
    ("POST", r"/api/client/rewards/withdrawals", create_withdrawal),
    ("GET", r"/api/client/me", get_me),
    ("POST", r"/api/client/password", change_password),
    ("GET", r"/api/client/rewards/tasks", tasks),
    ("POST", r"/api/client/rewards/tasks/first-share/complete", complete_first_share),
    ("GET", r"/api/client/promotion/materials", materials),
    ("GET", r"/api/client/referral", referral),
    ("GET", r"/api/client/referral/link", referral_link),
    ("GET", r"/api/client/referral/invitations", invitations),
    ("GET", r"/api/client/partnership/application", partnership),
    ("POST", r"/api/client/partnership/applications", apply_partnership),
    ("POST", r"/api/client/rewards/real-name", submit_real_name),
    ("GET", r"/api/client/balance", balance),
    ("GET", r"/api/client/balance/transactions", balance_transactions),
    ("POST", r"/api/client/free-trial/claim", refuse_free_trial),
    ("POST", r"/api/client/cards/redeem", refuse_card),
    ("GET", r"/api/client/payment/products", payment_products),
    ("POST", r"/api/client/payment/orders", create_order),
    ("GET", r"/api/client/payment/orders/(?P<order_id>[^/]+)", get_order),
    ("GET", r"/api/client/payment/orders", list_orders),
    ("POST", r"/api/client/balance/purchase", purchase_with_balance),
    ("POST", r"/api/client/balance/recharges", create_recharge),
    ("GET", r"/api/client/balance/recharges/(?P<order_id>[^/]+)", get_recharge),
    ("GET", r"/api/client/balance/recharge-suggestion", recharge_suggestion),
]
ANNOUNCEMENT = {"text": None}
REVIEWS = {"approve": False}  # --approve-reviews: applications and real names pass review at once


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")

    def send_json(self, status, payload, headers=()):
        data = b"" if payload is None else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status if payload is not None or status != 200 else 204)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def signed_in_user(self):
        header = self.headers.get("Authorization", "")
        entry = ACCESS_TOKENS.get(header[7:]) if header.startswith("Bearer ") else None
        if not entry or entry[1] < now() or entry[0] not in USERS:
            raise ApiError(401, "Login:Required", "请先登录")
        return USERS[entry[0]]

    def handle_request(self, method):
        parts = urlsplit(self.path)
        query = parse_qs(parts.query)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if parts.path == "/health" and method == "GET":
            return self.send_json(200, {"status": "Healthy"})
        base = f"http://{self.headers.get('Host', '127.0.0.1')}/"
        try:
            body = json.loads(raw) if raw else {}
            with LOCK:
                for routes, signed_in in ((PUBLIC, False), (SIGNED_IN, True)):
                    for route_method, pattern, handler in routes:
                        match = re.fullmatch(pattern, parts.path)
                        if route_method == method and match:
                            args = dict(match.groupdict(), body=body, query=query, base=base)
                            if signed_in:
                                user = self.signed_in_user()
                                if handler is get_me or handler is get_license:
                                    self.remember_device(user)
                                return self.send_json(200, handler(user, **args))
                            return self.send_json(200, handler(**args))
            raise ApiError(404, "Request:NotFound", f"{method} {parts.path} 不存在")
        except ApiError as error:
            envelope = {"error": {"code": error.code, "message": error.message}}
            headers = []
            if error.retry_after is not None:
                envelope["error"]["retryAfter"] = error.retry_after
                headers.append(("Retry-After", str(error.retry_after)))
            self.send_json(error.status, envelope, headers)
        except (ValueError, KeyError, TypeError) as error:
            self.send_json(400, {"error": {"code": "Request:Invalid", "message": f"请求无效：{error}"}})

    def remember_device(self, user):
        """The installation that signs in is the device: one per client identity the app sends."""
        agent = self.headers.get("User-Agent", "unknown")
        device_id = uuid.uuid5(uuid.NAMESPACE_OID, user["userName"] + agent).hex[:12]
        device = user["devices"].setdefault(device_id, {"id": device_id, "deviceName": agent, "deviceType": "Android",
                                                        "createdAt": iso(now()), "isBound": True})
        device["lastSeenAt"] = iso(now())

    def log_message(self, fmt, *args):
        print(f"[http] {self.address_string()} {fmt % args}", flush=True)


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: python3 stubs/server.py PORT [--announcement TEXT] [--approve-reviews]")
    if "--announcement" in sys.argv:
        ANNOUNCEMENT["text"] = sys.argv[sys.argv.index("--announcement") + 1]
    REVIEWS["approve"] = "--approve-reviews" in sys.argv
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"RalneRia server stand-in on http://127.0.0.1:{sys.argv[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
