// libxopc_client: the native part of the OpCenter client library. It holds this client's mission
// state and the queue of report messages that OpCenterCommunicator's report thread sends to the
// OpService. JNI for the natives of com.beldetia.opcenter.OpCenterNativeApi.
#include <jni.h>

#include <condition_variable>
#include <deque>
#include <mutex>
#include <string>

namespace {

const int MISSION_STATE_RUNNING = 0;  // OpCenterNativeApi.MISSION_STATE_RUNNING
const int MISSION_STATE_ENDED = 1;    // OpCenterNativeApi.MISSION_STATE_ENDED

std::mutex gMutex;
std::condition_variable gReportCond;
std::string gGameId;
std::string gPkgName;
bool gInited = false;
int gMissionState = MISSION_STATE_ENDED;
std::deque<std::string> gReportQueue;
bool gInterrupted = false;
unsigned long gInitCount = 0;  // a reader that sees it change was waiting across a stop

std::string jsonString(const std::string &value) {
    std::string out = "\"";
    for (char c : value) {
        if (c == '"' || c == '\\')
            out += '\\';
        out += c;
    }
    return out + "\"";
}

// Called with gMutex held.
std::string clientStateMessage() {
    return "{\"type\":\"client_state\",\"game_id\":" + jsonString(gGameId) +
           ",\"package_name\":" + jsonString(gPkgName) +
           ",\"mission_state\":" + std::to_string(gMissionState) + "}";
}

int setMissionState(int state) {
    std::lock_guard<std::mutex> lock(gMutex);
    if (!gInited)
        return -1;
    gMissionState = state;
    gReportQueue.push_back(clientStateMessage());
    gReportCond.notify_all();
    return 0;
}

// The string value of the message's "type" key, or "" when it has none.
std::string messageType(const std::string &message) {
    for (size_t pos = message.find("\"type\""); pos != std::string::npos;
         pos = message.find("\"type\"", pos + 1)) {
        size_t at = message.find_first_not_of(" \t\r\n", pos + 6);
        if (at == std::string::npos || message[at] != ':')
            continue;
        at = message.find_first_not_of(" \t\r\n", at + 1);
        if (at == std::string::npos || message[at] != '"')
            return "";
        std::string type;
        for (size_t i = at + 1; i < message.size() && message[i] != '"'; ++i) {
            if (message[i] == '\\' && i + 1 < message.size())
                ++i;
            type += message[i];
        }
        return type;
    }
    return "";
}

int handleMessage(const std::string &message) {
    std::string type = messageType(message);
    if (type == "begin_mission")
        return setMissionState(MISSION_STATE_RUNNING);
    if (type == "end_mission")
        return setMissionState(MISSION_STATE_ENDED);
    return -1;
}

std::string toString(JNIEnv *env, jstring value) {
    if (value == nullptr)
        return "";
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string out = chars;
    env->ReleaseStringUTFChars(value, chars);
    return out;
}

}  // namespace

#define OPC_JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_beldetia_opcenter_OpCenterNativeApi_##name

OPC_JNI(jint, opcInit)(JNIEnv *env, jclass, jstring gameId, jstring pkgName) {
    std::lock_guard<std::mutex> lock(gMutex);
    gGameId = toString(env, gameId);
    gPkgName = toString(env, pkgName);
    gInited = true;
    gMissionState = MISSION_STATE_ENDED;
    gReportQueue.clear();
    gInterrupted = false;
    ++gInitCount;
    return 0;
}

OPC_JNI(jint, opcDeinit)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> lock(gMutex);
    gInterrupted = true;
    gReportQueue.clear();
    gInited = false;
    gReportCond.notify_all();
    return 0;
}

OPC_JNI(jint, getMissionState)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> lock(gMutex);
    return gMissionState;
}

OPC_JNI(jstring, getClientStateMessage)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> lock(gMutex);
    return env->NewStringUTF(clientStateMessage().c_str());
}

// Accessories are devices attached to this machine; no device layer exists here, so the list is
// empty.
OPC_JNI(jstring, getAccessoriesMessage)(JNIEnv *env, jclass) {
    return env->NewStringUTF("{\"type\":\"accessories\",\"accessories\":[]}");
}

OPC_JNI(jint, onMissionBegin)(JNIEnv *, jclass) {
    return setMissionState(MISSION_STATE_RUNNING);
}

OPC_JNI(jint, onMissionEnd)(JNIEnv *, jclass) {
    return setMissionState(MISSION_STATE_ENDED);
}

OPC_JNI(jint, handleOpMessage)(JNIEnv *env, jclass, jstring message) {
    return handleMessage(toString(env, message));
}

OPC_JNI(jstring, getReportMessageBlock)(JNIEnv *env, jclass) {
    std::string message;
    {
        std::unique_lock<std::mutex> lock(gMutex);
        unsigned long initCount = gInitCount;
        gReportCond.wait(lock, [initCount] {
            return gInterrupted || initCount != gInitCount || !gReportQueue.empty();
        });
        if (gInterrupted || initCount != gInitCount)
            return nullptr;
        message = gReportQueue.front();
        gReportQueue.pop_front();
    }
    return env->NewStringUTF(message.c_str());
}

OPC_JNI(jint, interuptReportMessageQ)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> lock(gMutex);
    gInterrupted = true;
    gReportCond.notify_all();
    return 0;
}

OPC_JNI(jint, runMessageCallbackTesting)(JNIEnv *, jclass) {
    for (const char *message : {"{\"type\":\"begin_mission\"}", "{\"type\":\"end_mission\"}"}) {
        int ret = handleMessage(message);
        if (ret != 0)
            return ret;
    }
    return 0;
}
