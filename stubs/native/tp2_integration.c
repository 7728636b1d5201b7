/*
 * Stand-in for the native SIP/media engine's JNI layer (libtp2_integration): every native method of
 * TPJniManager and SipSimpleManager. It registers no one and carries no media: it keeps the state
 * the app asks about (registration, calls, speaker, hold, mute, own presence) and answers the way
 * a reachable server and an answering far end would. Events a network would raise on its own
 * (incoming call, remote hold, subscription request, received message) come from the Java side.
 *
 * Like the engine, it calls back from its own thread: each callback is queued and delivered by
 * one engine thread attached to the JVM, which gets the context class loader of the thread that
 * first queued an event, so that the pool threads it starts in TPJniManager see the app's loader.
 */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define TP(ret, name) JNIEXPORT ret JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name
#define SS(name) JNIEXPORT void JNICALL Java_com_belrito_android_sipsimple_SipSimpleManager_##name
#define PRESENCE "Lcom/belrito/android/sipsimple/SipSimplePresence;"
#define CONTACT_DATA "Lcom/belrito/android/sipsimple/SipSimpleContactData;"
#define MAX_CALLS 8

typedef struct event {
	struct event *next;
	jobject target;
	const char *name, *sig;
	jvalue args[4];
	int delay_ms; /* how long the far end takes before this event happens */
} event;

typedef struct {
	int id, video, held, muted;
} call;

static JavaVM *vm;
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond = PTHREAD_COND_INITIALIZER;
static event *head, *tail;
static jobject loader;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char user[128], audio_codecs[64], video_codecs[64], resolution[32], framerate[16];
static int connected, subscribed, speaker, next_id = 1;
static call calls[MAX_CALLS];
static jobject own_presence;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	vm = jvm;
	return JNI_VERSION_1_6;
}

/* Object arguments are the 'L' and '[' entries of the signature's parameter list. */
static int is_object_arg(const char *sig, int index) {
	int i = 0;
	for (sig++; *sig != ')'; sig++, i++) {
		int object = *sig == 'L' || *sig == '[';
		while (*sig == '[')
			sig++;
		if (*sig == 'L')
			sig = strchr(sig, ';');
		if (i == index)
			return object;
	}
	return 0;
}

static void *engine_thread(void *unused) {
	JNIEnv *env;
	JavaVMAttachArgs attach = { JNI_VERSION_1_6, "tp2-engine", NULL };
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &attach);
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	jobject self = (*env)->CallStaticObjectMethod(env, thread,
			(*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, thread, "setContextClassLoader",
			"(Ljava/lang/ClassLoader;)V"), loader);
	for (;;) {
		pthread_mutex_lock(&queue_lock);
		while (head == NULL)
			pthread_cond_wait(&queue_cond, &queue_lock);
		event *e = head;
		head = e->next;
		pthread_mutex_unlock(&queue_lock);

		if (e->delay_ms > 0)
			usleep(e->delay_ms * 1000);
		jclass cls = (*env)->GetObjectClass(env, e->target);
		jmethodID method = (*env)->GetMethodID(env, cls, e->name, e->sig);
		if (method != NULL)
			(*env)->CallVoidMethodA(env, e->target, method, e->args);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		for (int i = 0; i < 4; i++)
			if (is_object_arg(e->sig, i) && e->args[i].l != NULL)
				(*env)->DeleteGlobalRef(env, e->args[i].l);
		(*env)->DeleteGlobalRef(env, e->target);
		(*env)->DeleteLocalRef(env, cls);
		free(e);
	}
	return NULL;
}

/* Queues target.name(args) for the engine thread, to happen delay_ms after the events before it;
 * a void method with up to four arguments. */
static void post_later(JNIEnv *env, jobject target, const char *name, const char *sig, const jvalue *args,
		int delay_ms) {
	event *e = calloc(1, sizeof(event));
	e->delay_ms = delay_ms;
	e->target = (*env)->NewGlobalRef(env, target);
	e->name = name;
	e->sig = sig;
	for (int i = 0; args != NULL && i < 4; i++) {
		e->args[i] = args[i];
		if (is_object_arg(sig, i) && args[i].l != NULL)
			e->args[i].l = (*env)->NewGlobalRef(env, args[i].l);
	}
	pthread_mutex_lock(&queue_lock);
	if (loader == NULL) {
		jclass thread = (*env)->FindClass(env, "java/lang/Thread");
		jobject self = (*env)->CallStaticObjectMethod(env, thread,
				(*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
		loader = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, self,
				(*env)->GetMethodID(env, thread, "getContextClassLoader", "()Ljava/lang/ClassLoader;")));
		pthread_t id;
		pthread_create(&id, NULL, engine_thread, NULL);
		pthread_detach(id);
	}
	if (head == NULL)
		head = e;
	else
		tail->next = e;
	tail = e;
	pthread_cond_signal(&queue_cond);
	pthread_mutex_unlock(&queue_lock);
}

static void post(JNIEnv *env, jobject target, const char *name, const char *sig, const jvalue *args) {
	post_later(env, target, name, sig, args, 0);
}

static void post_id(JNIEnv *env, jobject target, const char *name, jint id) {
	jvalue args[4] = { { .i = id } };
	post(env, target, name, "(I)V", args);
}

static void keep(JNIEnv *env, jstring value, char *buf, size_t size) {
	const char *chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	pthread_mutex_lock(&lock);
	snprintf(buf, size, "%s", chars != NULL ? chars : "");
	pthread_mutex_unlock(&lock);
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Called with lock held. */
static call *find_call(int id) {
	for (int i = 0; i < MAX_CALLS; i++)
		if (calls[i].id == id && id > 0)
			return &calls[i];
	return NULL;
}

/* Called with lock held. Incoming calls are raised from Java, so an unknown id is taken on. */
static call *add_call(int id) {
	call *c = find_call(id);
	for (int i = 0; c == NULL && i < MAX_CALLS; i++)
		if (calls[i].id == 0)
			c = &calls[i];
	if (c != NULL) {
		memset(c, 0, sizeof(call));
		c->id = id;
		if (id >= next_id)
			next_id = id + 1;
	}
	return c;
}

/* Ends the call; true if the engine knew it. */
static int end_call(int id) {
	pthread_mutex_lock(&lock);
	call *c = find_call(id);
	if (c != NULL)
		c->id = 0;
	pthread_mutex_unlock(&lock);
	return c != NULL;
}

/* Drops the registration, every call and the published presence, as the server forgets them. */
static void drop_registration(JNIEnv *env) {
	pthread_mutex_lock(&lock);
	connected = 0;
	subscribed = 0;
	memset(calls, 0, sizeof(calls));
	if (own_presence != NULL)
		(*env)->DeleteGlobalRef(env, own_presence);
	own_presence = NULL;
	pthread_mutex_unlock(&lock);
}

/* The SIP user name of the downloaded configuration: <protocols> <sip> <credentials> <username>. */
static void read_user(const char *path) {
	static char text[262144];
	FILE *f = fopen(path, "r");
	size_t n = f != NULL ? fread(text, 1, sizeof(text) - 1, f) : 0;
	if (f != NULL)
		fclose(f);
	text[n] = 0;
	user[0] = 0;
	char *p = strstr(text, "<protocols");
	while (p != NULL && (p = strstr(p + 1, "<sip")) != NULL && p[4] != '>' && !isspace((unsigned char) p[4]))
		;
	p = p != NULL ? strstr(p, "<credentials>") : NULL;
	p = p != NULL ? strstr(p, "<username>") : NULL;
	if (p != NULL) {
		p += strlen("<username>");
		snprintf(user, sizeof(user), "%.*s", (int) strcspn(p, "<"), p);
	}
}

TP(void, init)(JNIEnv *env, jobject thiz, jstring config_path, jstring logs_dir) {
	const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
	drop_registration(env);
	pthread_mutex_lock(&lock);
	read_user(path);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, config_path, path);
}

/* The engine thread runs from the first event on; nothing more to start. */
TP(void, runTP)(JNIEnv *env, jobject thiz, jobject configuration) {
}

TP(void, setAudioCodecs)(JNIEnv *env, jobject thiz, jstring codecs) {
	keep(env, codecs, audio_codecs, sizeof(audio_codecs));
}

TP(void, setVideoCodecs)(JNIEnv *env, jobject thiz, jstring codecs) {
	keep(env, codecs, video_codecs, sizeof(video_codecs));
}

TP(void, setResolution)(JNIEnv *env, jobject thiz, jstring value) {
	keep(env, value, resolution, sizeof(resolution));
}

TP(void, setFramerate)(JNIEnv *env, jobject thiz, jstring value) {
	keep(env, value, framerate, sizeof(framerate));
}

/* Media and logging settings of an engine that sends no media and writes no log of its own. */
TP(void, setBitrate)(JNIEnv *env, jobject thiz, jstring bitrate) {
}

TP(void, setSpiritLog)(JNIEnv *env, jobject thiz, jboolean enabled) {
}

TP(void, setRotation)(JNIEnv *env, jobject thiz, jboolean enabled) {
}

TP(void, setLoggingInfo)(JNIEnv *env, jobject thiz, jboolean enabled, jboolean verbose) {
}

TP(void, setArs)(JNIEnv *env, jobject thiz, jboolean enabled) {
}

TP(void, setSync)(JNIEnv *env, jobject thiz, jboolean enabled) {
}

TP(void, setVolume)(JNIEnv *env, jobject thiz, jint volume) {
}

TP(void, setPaniHeaderInfo)(JNIEnv *env, jobject thiz, jint cell_id, jdouble latitude, jdouble longitude) {
}

/* The registration stays in place; there is no other server to fail back to. */
TP(void, sendRefreshRegister)(JNIEnv *env, jobject thiz) {
}

TP(void, doFailback)(JNIEnv *env, jobject thiz) {
}

/* Registration succeeds when the configuration names a SIP user. */
TP(jboolean, connectSip)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	connected = user[0] != 0;
	subscribed = connected;
	int ok = connected;
	pthread_mutex_unlock(&lock);
	post(env, thiz, ok ? "onConnected" : "onConnectionFailed", "()V", NULL);
	return ok;
}

TP(void, disconnectSip)(JNIEnv *env, jobject thiz) {
	drop_registration(env);
	post(env, thiz, "onDisconnected", "()V", NULL);
}

TP(void, internetUnavailable)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int was_connected = connected;
	pthread_mutex_unlock(&lock);
	drop_registration(env);
	if (was_connected)
		post(env, thiz, "onConnectionLost", "()V", NULL);
}

TP(jboolean, isSipConnected)(JNIEnv *env, jobject thiz) {
	return connected;
}

TP(void, unload)(JNIEnv *env, jobject thiz) {
	drop_registration(env);
	pthread_mutex_lock(&lock);
	user[0] = 0;
	pthread_mutex_unlock(&lock);
}

TP(jint, createOutgoingCall)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int id = next_id++;
	add_call(id);
	pthread_mutex_unlock(&lock);
	return id;
}

/* The far end answers after ringing for a moment, with video if it was offered. */
static jboolean start_call(JNIEnv *env, jobject thiz, jint id, int video) {
	pthread_mutex_lock(&lock);
	call *c = connected ? find_call(id) : NULL;
	if (c != NULL)
		c->video = video;
	pthread_mutex_unlock(&lock);
	if (c != NULL) {
		jvalue args[4] = { { .i = id }, { .z = video }, { .l = NULL }, { .l = NULL } };
		post_later(env, thiz, "onOutgoingCallAnswered", "(IZLjava/lang/String;Ljava/lang/String;)V", args, 1000);
	}
	return c != NULL;
}

TP(jboolean, startOutgoingAudioCall)(JNIEnv *env, jobject thiz, jint id, jstring remote_uri) {
	return start_call(env, thiz, id, 0);
}

TP(jboolean, startOutgoingVideoCall)(JNIEnv *env, jobject thiz, jint id, jstring remote_uri) {
	return start_call(env, thiz, id, 1);
}

/*
 * An accept as audio is confirmed by onIncomingCallAcceptedSuccess, which takes the call to audio
 * on the Java side; an accept with video is confirmed as a connected video call.
 */
static jboolean accept_call(JNIEnv *env, jobject thiz, jint id, int video) {
	pthread_mutex_lock(&lock);
	call *c = connected ? add_call(id) : NULL;
	if (c != NULL)
		c->video = video;
	pthread_mutex_unlock(&lock);
	if (c == NULL)
		return JNI_FALSE;
	post(env, thiz, "stopRing", "()V", NULL);
	if (video) {
		jvalue args[4] = { { .i = id }, { .z = JNI_TRUE }, { .l = NULL }, { .l = NULL } };
		post(env, thiz, "onOutgoingCallAnswered", "(IZLjava/lang/String;Ljava/lang/String;)V", args);
	} else {
		post_id(env, thiz, "onIncomingCallAcceptedSuccess", id);
	}
	return JNI_TRUE;
}

TP(jboolean, acceptIncomingAudioCall)(JNIEnv *env, jobject thiz, jint id) {
	return accept_call(env, thiz, id, 0);
}

TP(jboolean, acceptIncomingVideoCall)(JNIEnv *env, jobject thiz, jint id) {
	return accept_call(env, thiz, id, 1);
}

TP(void, rejectCall)(JNIEnv *env, jobject thiz, jint id) {
	end_call(id);
	post(env, thiz, "stopRing", "()V", NULL);
	post_id(env, thiz, "onCallTerminated", id);
}

TP(void, hangupCall)(JNIEnv *env, jobject thiz, jint id) {
	if (end_call(id))
		post_id(env, thiz, "onCallTerminated", id);
}

TP(void, stopCall)(JNIEnv *env, jobject thiz, jint id) {
	if (end_call(id))
		post_id(env, thiz, "onCallTerminated", id);
}

static int known_call(jint id) {
	pthread_mutex_lock(&lock);
	int known = find_call(id) != NULL;
	pthread_mutex_unlock(&lock);
	return known;
}

/* Sets a flag of a known call; returns whether the call is known. */
static int set_flag(jint id, size_t offset, int value) {
	pthread_mutex_lock(&lock);
	call *c = find_call(id);
	if (c != NULL)
		*(int *) ((char *) c + offset) = value;
	pthread_mutex_unlock(&lock);
	return c != NULL;
}

/* The far end takes the added video. */
TP(void, addVideo)(JNIEnv *env, jobject thiz, jint id) {
	if (set_flag(id, offsetof(call, video), 1))
		post_id(env, thiz, "onUpgradeToVideoAccepted", id);
}

TP(void, removeVideo)(JNIEnv *env, jobject thiz, jint id) {
	set_flag(id, offsetof(call, video), 0);
}

TP(void, acceptVideoInvite)(JNIEnv *env, jobject thiz, jint id) {
	set_flag(id, offsetof(call, video), 1);
}

TP(void, rejectVideoInvite)(JNIEnv *env, jobject thiz, jint id) {
	set_flag(id, offsetof(call, video), 0);
}

/* Media details of a known call are the configured ones; video ones only for a video call. */
static jstring call_setting(JNIEnv *env, jint id, const char *value, int video_only) {
	pthread_mutex_lock(&lock);
	call *c = find_call(id);
	jstring result = c != NULL && (c->video || !video_only) ? (*env)->NewStringUTF(env, value) : NULL;
	pthread_mutex_unlock(&lock);
	return result;
}

TP(jstring, getCallAudioCodec)(JNIEnv *env, jobject thiz, jint id) {
	return call_setting(env, id, audio_codecs, 0);
}

TP(jstring, getCallVideoCodec)(JNIEnv *env, jobject thiz, jint id) {
	return call_setting(env, id, video_codecs, 1);
}

TP(jstring, getCallVideoResolution)(JNIEnv *env, jobject thiz, jint id) {
	return call_setting(env, id, resolution, 1);
}

TP(jstring, getCallVideoFPS)(JNIEnv *env, jobject thiz, jint id) {
	return call_setting(env, id, framerate, 1);
}

TP(jboolean, holdCall)(JNIEnv *env, jobject thiz, jint id) {
	int known = set_flag(id, offsetof(call, held), 1);
	if (known)
		post_id(env, thiz, "onCallUpdated", id);
	return known;
}

TP(jboolean, resumeCall)(JNIEnv *env, jobject thiz, jint id) {
	int known = set_flag(id, offsetof(call, held), 0);
	if (known)
		post_id(env, thiz, "onCallUpdated", id);
	return known;
}

TP(void, holdCallWithListener)(JNIEnv *env, jobject thiz, jint id, jobject listener) {
	int known = set_flag(id, offsetof(call, held), 1);
	post(env, listener, known ? "operationSuccessed" : "operationFailed", "()V", NULL);
}

TP(void, muteCall)(JNIEnv *env, jobject thiz, jint id, jboolean mute) {
	set_flag(id, offsetof(call, muted), mute);
}

TP(void, setSpeakerOn)(JNIEnv *env, jobject thiz, jboolean on) {
	speaker = on;
}

TP(jboolean, getSpeakerOn)(JNIEnv *env, jobject thiz) {
	return speaker;
}

/* The camera and the received picture belong to video calls. */
TP(jboolean, rotateCamera)(JNIEnv *env, jobject thiz, jint id, jint rotation, jboolean gsm_reverse) {
	pthread_mutex_lock(&lock);
	call *c = find_call(id);
	int video = c != NULL && c->video;
	pthread_mutex_unlock(&lock);
	return video;
}

TP(jboolean, setReceivingArea)(JNIEnv *env, jobject thiz, jint id, jint index, jint x, jint y, jint z) {
	return known_call(id);
}

TP(jboolean, swapCamera)(JNIEnv *env, jobject thiz) {
	int video = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_CALLS; i++)
		video |= calls[i].id != 0 && calls[i].video;
	pthread_mutex_unlock(&lock);
	return video;
}

TP(void, sendDTMF)(JNIEnv *env, jobject thiz, jint session, jint dtmf, jboolean inbound) {
}

/* A blind transfer ends the transferred call; a consultative one ends both calls. */
TP(void, transferCall)(JNIEnv *env, jobject thiz, jint transferor, jint target, jstring contact) {
	if (!end_call(transferor)) {
		post(env, thiz, "onTransferFailed", "()V", NULL);
		return;
	}
	post_id(env, thiz, "onCallTerminated", transferor);
	if (target > 0 && end_call(target))
		post_id(env, thiz, "onCallTerminated", target);
}

TP(void, createConference)(JNIEnv *env, jobject thiz, jint id, jstring conference) {
	post(env, thiz, known_call(id) ? "onConferenceCreateSuccess" : "onConferenceCreateFailed", "()V", NULL);
}

TP(void, addParticipantToConference)(JNIEnv *env, jobject thiz, jint id, jstring participant) {
	post(env, thiz, known_call(id) ? "onConferenceParticipantAddSuccess"
			: "onConferenceParticipantAddFailed", "()V", NULL);
}

/* No engine message is defined for the stand-in's (absent) renderer. */
TP(jint, UItoNativeCall)(JNIEnv *env, jobject thiz, jint type, jint a, jint b, jint c) {
	return -1;
}

static jobject new_object(JNIEnv *env, jobject manager, const char *factory, const char *sig) {
	jclass cls = (*env)->GetObjectClass(env, manager);
	return (*env)->CallObjectMethod(env, manager, (*env)->GetMethodID(env, cls, factory, sig));
}

static void set_string(JNIEnv *env, jobject obj, const char *setter, jstring value) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, setter, "(Ljava/lang/String;)V"), value);
}

static jstring get_string(JNIEnv *env, jobject obj, const char *getter) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;"));
}

/* The server's notice of the own presence last published, for the own user. */
static void echo_own_presence(JNIEnv *env, jobject manager) {
	pthread_mutex_lock(&lock);
	jobject sent = subscribed && own_presence != NULL ? (*env)->NewLocalRef(env, own_presence) : NULL;
	jstring own = (*env)->NewStringUTF(env, user);
	pthread_mutex_unlock(&lock);
	if (sent == NULL)
		return;
	jobject p = new_object(env, manager, "getObjectSipSimplePresense", "()" PRESENCE);
	set_string(env, p, "setUserId", own);
	set_string(env, p, "setPresenceMode", get_string(env, sent, "getPresenceMode"));
	set_string(env, p, "setPresenceType", get_string(env, sent, "getPresenceType"));
	set_string(env, p, "setPresenceResource", get_string(env, sent, "getPresenceResource"));
	set_string(env, p, "setFreeText", get_string(env, sent, "getFreeText"));
	jvalue args[4] = { { .l = p } };
	post(env, manager, "presenceChanged", "(" PRESENCE ")V", args);
}

SS(subscribe)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	subscribed = connected;
	pthread_mutex_unlock(&lock);
	echo_own_presence(env, thiz);
}

SS(unSubscribe)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	subscribed = 0;
	pthread_mutex_unlock(&lock);
}

SS(sendPresence)(JNIEnv *env, jobject thiz, jobject presence) {
	pthread_mutex_lock(&lock);
	if (connected) {
		if (own_presence != NULL)
			(*env)->DeleteGlobalRef(env, own_presence);
		own_presence = (*env)->NewGlobalRef(env, presence);
	}
	pthread_mutex_unlock(&lock);
	echo_own_presence(env, thiz);
}

/* The contact list on the server takes the change and sends it back as a list event. */
static void list_event(JNIEnv *env, jobject manager, const char *name, jstring uri, jstring user_name) {
	if (!connected)
		return;
	jobject data = new_object(env, manager, "getObjectContactData", "()" CONTACT_DATA);
	set_string(env, data, "setUserId", uri);
	if (user_name != NULL)
		set_string(env, data, "setUserName", user_name);
	jvalue args[4] = { { .l = data } };
	post(env, manager, name, "(" CONTACT_DATA ")V", args);
}

SS(addContact)(JNIEnv *env, jobject thiz, jstring uri, jstring name) {
	list_event(env, thiz, "entriesAdded", uri, name);
}

SS(editContact)(JNIEnv *env, jobject thiz, jstring uri, jstring name) {
	list_event(env, thiz, "entriesUpdated", uri, name);
}

SS(deleteContact)(JNIEnv *env, jobject thiz, jstring uri) {
	list_event(env, thiz, "entriesDeleted", uri, NULL);
}

/*
 * Requests and answers to other users, and messages to them, are accepted by the server; with no
 * other user behind it nothing comes back. Their side is raised from Java.
 */
SS(sendSubscribe)(JNIEnv *env, jobject thiz, jstring target) {
}

SS(sendUnsubscribe)(JNIEnv *env, jobject thiz, jstring target) {
}

SS(replySubscribed)(JNIEnv *env, jobject thiz, jstring remote_party) {
}

SS(replyUnsubscribed)(JNIEnv *env, jobject thiz, jstring remote_party) {
}

SS(sendMessageNative)(JNIEnv *env, jobject thiz, jstring to, jstring message) {
}
