/*
 * timemachine.c: a stand-in for the native Time Machine engine, written for this project from
 * the JSON contract that TimeMachineJson checks. It computes everything from the request: a
 * seeded synthetic price series per mission, the profile rules with a 10 bps fee, the cash
 * reserve, buy-and-hold as reference, SHA-256 identities. Links Debian's cJSON and libcrypto.
 * Doubles only see + - * / and comparisons and the PRNG is integer, so with -ffp-contract=off
 * a request gives the same bytes on x86-64 and arm64.
 */
#include <jni.h>
#include <cjson/cJSON.h>
#include <openssl/sha.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCHEMA "lorlenex.time_machine.v1"
#define BARS 240
#define OBSERVE 60
#define CAPITAL 10000.0
#define FEE 0.001     /* 10 bps on each entry and exit */
#define REV_GAP 0.03  /* reversion: close at least 3 % under its 20-bar average */
#define CALM 0.01     /* prudent: mean absolute daily move under 1 % */
#define TRAIL 0.05    /* prudent: trailing stop 5 % under the high since entry */

static const char ENGINE_SOURCE[] = "time machine stand-in engine v1; bars 240, observe 60, capital 10000, fee 10 bps; "
    "trend c>sma20 / c<sma20; reversion c<=0.97*sma20 / c>=sma20; prudent c>sma50, sma20>sma50, move20<1% / c<0.95*high";
static const char ADAPTER_SOURCE[] = "time machine JNI adapter v1; NativeBridge.evaluate(String):String; " SCHEMA;

typedef struct {
    const char *id, *label, *brief, *title, *learning;
    double budget;
    uint64_t seed;
} Mission;

static const Mission MISSIONS[3] = {
    {"episode_01", "Épisode 1 · La montée régulière",
     "Un marché qui grimpe pas à pas, avec de courtes respirations.",
     "Tendance haussière régulière",
     "Dans une tendance nette, suivre le mouvement paie ; attendre un gros repli laisse le capital au repos.",
     8.0, 0x5eed0001u},
    {"episode_02", "Épisode 2 · Les dents de scie",
     "Les prix oscillent autour du même niveau, sans tendance durable : les signaux se contredisent.",
     "Marché sans direction, agité",
     "Sans tendance, chaque faux départ coûte des frais : acheter les replis marche mieux que suivre le mouvement.",
     6.0, 0x5eed0002u},
    {"episode_03", "Épisode 3 · Le calme avant la cassure",
     "Une longue période calme et légèrement haussière, puis une chute brutale et une fin agitée.",
     "Calme trompeur puis cassure",
     "Une règle sans sortie de protection subit toute la cassure ; le cash et un stop limitent la baisse sans l'annuler.",
     12.0, 0x5eed0003u},
};

typedef struct { const char *id, *name, *summary, *weakness; } ProfileDef;

static const ProfileDef PROFILES[3] = {
    {"trend", "Impulsion",
     "Suit la tendance : investie tant que la clôture est au-dessus de sa moyenne 20 barres, sort dès qu'elle passe en dessous.",
     "Sans direction, elle entre et sort à répétition : chaque faux signal coûte des frais et un peu de prix."},
    {"reversion", "Retour",
     "Parie sur le retour à la moyenne : achète 3 % ou plus sous la moyenne 20 barres, revend dès que la clôture la rejoint.",
     "Aucun stop : si la baisse continue au lieu de se résorber, elle reste investie et encaisse la chute."},
    {"prudent", "Sentinelle",
     "N'entre que dans une hausse calme (clôture et moyenne 20 au-dessus de la moyenne 50, variations moyennes sous 1 %) ; sort 5 % sous son plus haut depuis l'entrée.",
     "Elle arrive tard et ne sort qu'après 5 % de recul : elle manque les rebonds rapides et rend une partie du gain."},
};

typedef struct { int slot, entry, exit; } TradeRec; /* exit 240 = final close */

typedef struct {
    const Mission *mission;
    int prof[2], cashPct, stage, visible, ntrades;
    double close[BARS], bench[BARS], equity[BARS], cash[BARS], expo[BARS], contrib[2][BARS];
    double drawdown, pnl, benchPnl;
    TradeRec trades[BARS]; /* at most 90 entries per sleeve */
} Run;

/* ---- prices ---- */

static uint64_t splitmix64(uint64_t *s)
{
    uint64_t z = (*s += 0x9e3779b97f4a7c15u);
    z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9u;
    z = (z ^ (z >> 27)) * 0x94d049bb133111ebu;
    return z ^ (z >> 31);
}

/* Four uniforms minus 2: bell-shaped in [-2, 2], standard deviation 0.577. */
static double noise(uint64_t *s)
{
    double sum = 0.0;
    for (int i = 0; i < 4; i++) sum += (double)(splitmix64(s) >> 11) * (1.0 / 9007199254740992.0);
    return sum - 2.0;
}

static double bar_return(int m, int bar, double p, uint64_t *s)
{
    double z = noise(s);
    if (m == 0) /* steady climb with two short pullbacks */
        return ((bar > 95 && bar <= 103) || (bar > 165 && bar <= 172) ? -0.006 : 0.0022) + 0.012 * z;
    if (m == 1) /* pulled back towards 100, large swings */
        return 0.08 * (100.0 - p) / p + 0.026 * z;
    if (bar <= 150) return 0.0012 + 0.006 * z; /* calm drift up */
    if (bar <= 172) return -0.014 + 0.03 * z;  /* the break */
    return 0.0004 + 0.028 * z;                 /* agitated end */
}

static void make_prices(int m, double *close)
{
    uint64_t s = MISSIONS[m].seed;
    double p = 100.0;
    for (int t = 0; t < BARS; t++) {
        p = p * (1.0 + bar_return(m, t + 1, p, &s));
        if (p < 1.0) p = 1.0;
        close[t] = (double)(long long)(p * 100.0 + 0.5) / 100.0; /* cents */
    }
}

/* ---- rules, on the close of bar t (0-based) ---- */

static double sma(const double *c, int t, int n)
{
    double sum = 0.0;
    for (int i = t - n + 1; i <= t; i++) sum += c[i];
    return sum / n;
}

static int enters(int prof, const double *c, int t)
{
    if (prof == 0) return c[t] > sma(c, t, 20);
    if (prof == 1) return c[t] <= sma(c, t, 20) * (1.0 - REV_GAP);
    double s50 = sma(c, t, 50), move = 0.0; /* move: mean absolute daily change over 20 bars */
    for (int i = t - 19; i <= t; i++) move += c[i] > c[i - 1] ? c[i] / c[i - 1] - 1.0 : 1.0 - c[i] / c[i - 1];
    return c[t] > s50 && sma(c, t, 20) > s50 && move / 20 < CALM;
}

static int exits(int prof, const double *c, int t, double high)
{
    if (prof == 0) return c[t] < sma(c, t, 20);
    if (prof == 1) return c[t] >= sma(c, t, 20);
    return c[t] < high * (1.0 - TRAIL);
}

/* ---- simulation: all 240 bars; metrics over the visible ones ---- */

static void simulate(Run *r)
{
    double reserve = CAPITAL * r->cashPct / 100.0, sleeve = CAPITAL * ((100 - r->cashPct) / 2.0) / 100.0;
    double cash[2] = {sleeve, sleeve}, units[2] = {0.0, 0.0}, high[2] = {0.0, 0.0}, bunits = 0.0, peak = 0.0;
    int open[2] = {-1, -1};
    make_prices((int)(r->mission - MISSIONS), r->close);
    for (int t = 0; t < BARS; t++) {
        int bar = t + 1;
        double c = r->close[t], invested = 0.0, equity = reserve, held = reserve;
        for (int k = 0; k < 2; k++) {
            if (sleeve > 0.0 && bar > OBSERVE) {
                if (open[k] >= 0) {
                    if (c > high[k]) high[k] = c;
                    if (bar == BARS || exits(r->prof[k], r->close, t, high[k])) {
                        cash[k] = units[k] * c * (1.0 - FEE);
                        units[k] = 0.0;
                        r->trades[open[k]].exit = bar;
                        open[k] = -1;
                    }
                } else if (bar < BARS && enters(r->prof[k], r->close, t)) {
                    units[k] = cash[k] / (c * (1.0 + FEE));
                    cash[k] = 0.0;
                    high[k] = c;
                    open[k] = r->ntrades;
                    r->trades[r->ntrades++] = (TradeRec){k, bar, 0};
                }
            }
            invested += units[k] * c;
            held += cash[k];
            equity += cash[k] + units[k] * c;
            r->contrib[k][t] = cash[k] + units[k] * c - sleeve;
        }
        if (bar == OBSERVE + 1) bunits = CAPITAL / (c * (1.0 + FEE));
        r->bench[t] = bar <= OBSERVE ? CAPITAL : bunits * c;
        r->equity[t] = equity;
        r->cash[t] = held;
        r->expo[t] = 100.0 * invested / equity;
    }
    for (int t = 0; t < r->visible; t++) {
        if (r->equity[t] > peak) peak = r->equity[t];
        double dd = (peak - r->equity[t]) / peak * 100.0;
        if (dd > r->drawdown) r->drawdown = dd;
    }
    r->pnl = (r->equity[r->visible - 1] - CAPITAL) / CAPITAL * 100.0;
    r->benchPnl = (r->bench[r->visible - 1] - CAPITAL) / CAPITAL * 100.0;
}

/* ---- text ---- */

static void hex_sha256(const char *text, char out[65])
{
    unsigned char d[SHA256_DIGEST_LENGTH];
    SHA256((const unsigned char *)text, strlen(text), d);
    for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) sprintf(out + 2 * i, "%02x", d[i]);
}

/* Two decimals, French comma, whatever the C locale; sign adds a "+". */
static const char *fr2(char *buf, double x, int sign)
{
    long long c = (long long)((x < 0.0 ? -x : x) * 100.0 + 0.5);
    sprintf(buf, "%s%lld,%02lld", x < 0.0 && c > 0 ? "-" : (sign ? "+" : ""), c / 100, c % 100);
    return buf;
}

/* ---- responses ---- */

static char *print_and_free(cJSON *o)
{
    char *out = cJSON_PrintUnformatted(o);
    cJSON_Delete(o);
    return out;
}

/* Adds n key/text pairs. */
static cJSON *texts(cJSON *o, const char *const *kv, int n)
{
    for (int i = 0; i < n; i++) cJSON_AddStringToObject(o, kv[2 * i], kv[2 * i + 1]);
    return o;
}

/* Adds n key/number pairs. */
static cJSON *numbers(cJSON *o, const char *const *keys, const double *values, int n)
{
    for (int i = 0; i < n; i++) cJSON_AddNumberToObject(o, keys[i], values[i]);
    return o;
}

static cJSON *envelope(const char *status)
{
    return texts(cJSON_CreateObject(), (const char *[]){"schema", SCHEMA, "status", status}, 2);
}

static char *error_json(const char *code, const char *message)
{
    return print_and_free(texts(envelope("error"), (const char *[]){"errorCode", code, "message", message}, 2));
}

static char *catalog_json(void)
{
    cJSON *o = envelope("ok"), *missions = cJSON_AddArrayToObject(o, "missions"), *profiles = cJSON_AddArrayToObject(o, "profiles");
    cJSON_AddNumberToObject(o, "stages", 4);
    for (int i = 0; i < 3; i++) {
        const Mission *m = &MISSIONS[i];
        const ProfileDef *p = &PROFILES[i];
        cJSON *mj = texts(cJSON_CreateObject(), (const char *[]){"id", m->id, "label", m->label, "brief", m->brief}, 3);
        cJSON_AddNumberToObject(mj, "riskBudgetPct", m->budget);
        cJSON_AddItemToArray(missions, mj);
        cJSON_AddItemToArray(profiles, texts(cJSON_CreateObject(),
            (const char *[]){"id", p->id, "name", p->name, "summary", p->summary, "weakness", p->weakness}, 4));
    }
    cJSON_AddNumberToObject(o, "capital", CAPITAL);
    cJSON_AddNumberToObject(o, "feeBps", 10);
    return print_and_free(o);
}

static cJSON *debrief_json(const Run *r)
{
    cJSON *d = cJSON_CreateObject(), *obs = cJSON_CreateArray();
    char line[400], a[32], b[32];
    cJSON_AddStringToObject(d, "regimeTitle", r->mission->title);
    for (int k = 0; k < 2; k++) {
        int entries = 0, signal = 0;
        for (int i = 0; i < r->ntrades; i++)
            if (r->trades[i].slot == k) entries++, signal += r->trades[i].exit < BARS;
        if (r->cashPct == 100)
            snprintf(line, sizeof line, "%s : aucune part confiée (réserve à 100 %%), aucune entrée.", PROFILES[r->prof[k]].name);
        else
            snprintf(line, sizeof line, "%s : %d entrée(s), %d sortie(s) sur signal, %d en fin d'épisode ; contribution %s unités.",
                     PROFILES[r->prof[k]].name, entries, signal, entries - signal, fr2(a, r->contrib[k][BARS - 1], 1));
        cJSON_AddItemToArray(obs, cJSON_CreateString(line));
    }
    snprintf(line, sizeof line, "Acheter-conserver : %s %% depuis l'achat à la barre 61, contre %s %% pour l'équipe.",
             fr2(a, r->benchPnl, 1), fr2(b, r->pnl, 1));
    cJSON_AddItemToArray(obs, cJSON_CreateString(line));
    cJSON_AddItemToObject(d, "observations", obs);
    int over = r->drawdown > r->mission->budget;
    snprintf(line, sizeof line, "Baisse maximale de %s %% pour un budget de %d %% : budget %s%s%s.", fr2(a, r->drawdown, 0),
             (int)r->mission->budget, over ? "dépassé de " : "respecté", over ? fr2(b, r->drawdown - r->mission->budget, 0) : "",
             over ? " point(s)" : "");
    cJSON_AddStringToObject(d, "riskText", line);
    cJSON_AddStringToObject(d, "learning", r->mission->learning);
    return d;
}

static cJSON *preview_json(const Run *r, const char *request)
{
    int v = r->visible, closed = 0;
    cJSON *o = envelope("ok");
    cJSON_AddStringToObject(o, "missionId", r->mission->id);
    numbers(o, (const char *[]){"stage", "visibleBars", "totalBars", "cashPct", "capital", "feeBps"},
            (double[]){r->stage, v, BARS, r->cashPct, CAPITAL, 10}, 6);
    cJSON_AddTrueToObject(o, "synthetic");
    cJSON_AddBoolToObject(o, "complete", r->stage == 3);
    cJSON *profiles = cJSON_AddArrayToObject(o, "profiles"), *chart = cJSON_AddObjectToObject(o, "chart");
    const char *names[5] = {"close", "equity", "benchmark", "cashUnits", "exposurePct"};
    const double *cols[5] = {r->close, r->equity, r->bench, r->cash, r->expo};
    for (int i = 0; i < 5; i++) cJSON_AddItemToObject(chart, names[i], cJSON_CreateDoubleArray(cols[i], v));
    cJSON *contributions = cJSON_AddObjectToObject(chart, "contributions");
    for (int k = 0; k < 2; k++) {
        cJSON *p = texts(cJSON_CreateObject(), (const char *[]){"id", PROFILES[r->prof[k]].id, "name", PROFILES[r->prof[k]].name}, 2);
        cJSON_AddNumberToObject(p, "weightPct", (100 - r->cashPct) / 2.0);
        cJSON_AddNumberToObject(p, "contributionUnits", r->contrib[k][v - 1]);
        cJSON_AddItemToArray(profiles, p);
        cJSON_AddItemToObject(contributions, PROFILES[r->prof[k]].id, cJSON_CreateDoubleArray(r->contrib[k], v));
    }
    /* Trades are in entry order; one still open at the cut shows exitBar and reason null. */
    cJSON *trades = cJSON_AddArrayToObject(o, "trades");
    for (int i = 0; i < r->ntrades && r->trades[i].entry <= v; i++) {
        const TradeRec *t = &r->trades[i];
        cJSON *j = texts(cJSON_CreateObject(), (const char *[]){"profile", PROFILES[r->prof[t->slot]].id, "side", "long"}, 2);
        cJSON_AddNumberToObject(j, "entryBar", t->entry);
        cJSON_AddItemToObject(j, "exitBar", t->exit <= v ? cJSON_CreateNumber(t->exit) : cJSON_CreateNull());
        cJSON_AddItemToObject(j, "reason", t->exit <= v ? cJSON_CreateString(t->exit < BARS ? "signal" : "final_close") : cJSON_CreateNull());
        cJSON_AddItemToArray(trades, j);
        closed += t->exit <= v;
    }
    cJSON *metrics = numbers(cJSON_AddObjectToObject(o, "metrics"),
        (const char *[]){"equity", "pnlPct", "drawdownPct", "benchmarkPnlPct", "cashPnlPct", "exposurePct", "closedTrades", "riskBudgetPct"},
        (double[]){r->equity[v - 1], r->pnl, r->drawdown, r->benchPnl, 0.0, r->expo[v - 1], closed, r->mission->budget}, 8);
    cJSON_AddBoolToObject(metrics, "riskRespected", r->drawdown <= r->mission->budget);
    cJSON_AddItemToObject(o, "debrief", r->stage == 3 ? debrief_json(r) : cJSON_CreateNull());

    /* Identity: dataset = the 240 closes, one per line; receipt = the body before the identity. */
    char dataset[BARS * 16], num[32], hash[5][65], *receipt = cJSON_PrintUnformatted(o);
    for (int t = 0, n = 0; t < BARS; t++) n += sprintf(dataset + n, "%s\n", fr2(num, r->close[t], 0));
    const char *sources[5] = {ENGINE_SOURCE, ADAPTER_SOURCE, dataset, request, receipt ? receipt : ""};
    for (int i = 0; i < 5; i++) hex_sha256(sources[i], hash[i]);
    free(receipt);
    texts(cJSON_AddObjectToObject(o, "identity"), (const char *[]){"engineSourceSha256", hash[0], "adapterSourceSha256", hash[1],
          "datasetSha256", hash[2], "requestSha256", hash[3], "receiptSha256", hash[4]}, 5);
    return o;
}

/* ---- requests ---- */

/* An integral number within [lo, hi] and a multiple of step, else -1. */
static int int_field(const cJSON *o, const char *key, int lo, int hi, int step)
{
    const cJSON *n = cJSON_GetObjectItemCaseSensitive(o, key);
    if (!cJSON_IsNumber(n) || n->valuedouble < lo || n->valuedouble > hi) return -1;
    int v = (int)n->valuedouble;
    return (double)v == n->valuedouble && v % step == 0 ? v : -1;
}

static int profile_index(const cJSON *s)
{
    for (int i = 0; cJSON_IsString(s) && i < 3; i++)
        if (strcmp(s->valuestring, PROFILES[i].id) == 0) return i;
    return -1;
}

static char *run_request(const cJSON *req, const char *request, int compare)
{
    const cJSON *mission = cJSON_GetObjectItemCaseSensitive(req, "missionId");
    const cJSON *profiles = cJSON_GetObjectItemCaseSensitive(req, "profiles");
    const char *code = NULL, *msg = NULL;
    Run *r = calloc(2, sizeof(Run));
    if (!r) return error_json("INTERNAL", "Mémoire insuffisante.");
    for (int i = 0; i < 3 && cJSON_IsString(mission); i++)
        if (strcmp(mission->valuestring, MISSIONS[i].id) == 0) r->mission = &MISSIONS[i];
    int to = int_field(req, "compareCashPct", 0, 100, 20);
    if (!r->mission)
        code = "UNKNOWN_MISSION", msg = "Mission inconnue : episode_01, episode_02 ou episode_03 attendu.";
    else if (!cJSON_IsArray(profiles) || cJSON_GetArraySize(profiles) != 2 ||
             (r->prof[0] = profile_index(cJSON_GetArrayItem(profiles, 0))) < 0 ||
             (r->prof[1] = profile_index(cJSON_GetArrayItem(profiles, 1))) < 0 || r->prof[0] == r->prof[1])
        code = "BAD_PROFILES", msg = "Il faut deux profils différents parmi trend, reversion et prudent.";
    else if ((r->cashPct = int_field(req, "cashPct", 0, 100, 20)) < 0)
        code = "BAD_CASH", msg = "Réserve de cash attendue : 0, 20, 40, 60, 80 ou 100 %.";
    else if ((r->stage = int_field(req, "stage", 0, 3, 1)) < 0 || (compare && r->stage != 3))
        code = "BAD_STAGE", msg = compare ? "La comparaison se fait à l'étape 3." : "Étape attendue : 0 à 3.";
    else if (compare && (to < 0 || to == r->cashPct))
        code = "BAD_CASH", msg = "Réserve comparée : un autre multiple de 20, de 0 à 100 %.";
    if (code) {
        free(r);
        return error_json(code, msg);
    }
    r->visible = (r->stage + 1) * 60;
    r[1] = r[0];
    r[1].cashPct = to;
    simulate(&r[0]);
    cJSON *o = preview_json(&r[0], request);
    if (compare) {
        char note[300], a[32], b[32];
        simulate(&r[1]);
        double dp = r[1].pnl - r[0].pnl, dd = r[1].drawdown - r[0].drawdown;
        cJSON *original = o;
        o = envelope("ok");
        cJSON_AddItemToObject(o, "original", original);
        cJSON_AddItemToObject(o, "alternative", preview_json(&r[1], request));
        cJSON *change = cJSON_AddObjectToObject(o, "change");
        cJSON_AddStringToObject(change, "field", "cashPct");
        numbers(change, (const char *[]){"from", "to"}, (double[]){r[0].cashPct, to}, 2);
        numbers(cJSON_AddObjectToObject(o, "delta"), (const char *[]){"pnlPct", "drawdownPct"}, (double[]){dp, dd}, 2);
        snprintf(note, sizeof note, "Réserve de %d %% à %d %% : rendement %s point(s), baisse maximale %s point(s), même scénario.",
                 r[0].cashPct, to, fr2(a, dp, 1), fr2(b, dd, 1));
        cJSON_AddStringToObject(o, "note", note);
    }
    free(r);
    return print_and_free(o);
}

static char *tm_evaluate(const char *request)
{
    cJSON *req = cJSON_Parse(request ? request : "");
    const cJSON *action = cJSON_GetObjectItemCaseSensitive(req, "action");
    char *out;
    if (!cJSON_IsObject(req) || !cJSON_IsString(action))
        out = error_json("BAD_REQUEST", "Requête illisible : objet JSON avec une action attendu.");
    else if (strcmp(action->valuestring, "catalog") == 0)
        out = catalog_json();
    else if (strcmp(action->valuestring, "preview") == 0 || strcmp(action->valuestring, "compare") == 0)
        out = run_request(req, request, action->valuestring[0] == 'c');
    else
        out = error_json("BAD_REQUEST", "Action inconnue : catalog, preview ou compare attendue.");
    cJSON_Delete(req);
    return out;
}

JNIEXPORT jstring JNICALL Java_io_lorlenex_timemachine_prototype_NativeBridge_evaluate(JNIEnv *env, jobject self, jstring request)
{
    (void)self;
    const char *text = request ? (*env)->GetStringUTFChars(env, request, NULL) : NULL;
    char *out = tm_evaluate(text);
    if (text) (*env)->ReleaseStringUTFChars(env, request, text);
    jstring result = (*env)->NewStringUTF(env, out ? out : ""); /* "" only when out of memory */
    free(out);
    return result;
}
