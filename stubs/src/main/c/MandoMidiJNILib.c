/*
 * Stand-in for CoreMIDI and the devices plugged into it, built as libMandoMidiJNILib for the MIDI
 * SPI in uk.co.aldazo.midi on a machine that is not a Mac. It implements every native method of
 * the SPI. There are two sources and two destinations: index 0 on both sides is a plain stand-in
 * for the Feena FMDJ9303, answering the system-exclusive frames that selnotix.FeenaDevice sends;
 * index 1 is a loopback bus, so what is sent to destination 1 comes in from source 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE_CODE_VERSION 204
#define ENDPOINT_COUNT 2
#define FEENA 0
#define LOOPBACK 1
#define MAP_ENTRIES 100
#define SOURCE_HANDLE 0x1000
#define DESTINATION_HANDLE 0x2000
#define PORT_HANDLE 0x3000
#define MAX_PORTS 64

static const char *endpointNames[ENDPOINT_COUNT] = {"FMDJ9303", "Loopback Bus"};
static const char *endpointManufacturers[ENDPOINT_COUNT] = {"Feena Elct.", "CoreMIDI stand-in"};

// An input port, found by the id that the SPI gives it: the bytes waiting there and the sources
// connected to it.
typedef struct
{
	int connected[ENDPOINT_COUNT];
	unsigned char *data;
	int count, capacity;
} InputPort;

// One lock for everything, since the SPI's reading thread polls while other threads send.
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static InputPort inputPorts[MAX_PORTS];
static jlong clientCount = 0, outputPortCount = 0;

// The Feena's memory: a write names a one-byte offset and stores two bytes there.
static unsigned char feenaMemory[256 + 1];
// The frame being received after its F0, or -1 outside a frame.
static unsigned char feenaFrame[64];
static int feenaFrameLength = -1;

static InputPort *inputPort(jlong id)
{
	return id >= 0 && id < MAX_PORTS ? &inputPorts[id] : NULL;
}

static int endpointIndex(jlong handle, jlong base)
{
	return handle >= base && handle < base + ENDPOINT_COUNT ? (int)(handle - base) : -1;
}

// The source gives bytes to every input port connected to it.
static void produce(int source, const unsigned char *bytes, int size)
{
	for (int i = 0; i < MAX_PORTS; i++)
	{
		InputPort *p = &inputPorts[i];
		if (!p->connected[source])
			continue;
		if (p->count + size > p->capacity)
		{
			p->capacity = 2 * (p->count + size);
			p->data = realloc(p->data, p->capacity);
		}
		memcpy(p->data + p->count, bytes, size);
		p->count += size;
	}
}

// Answers one frame F0 7D ... F7, given here without its F0 and F7.
static void feenaAnswer(const unsigned char *frame, int length)
{
	static const unsigned char ack[] = {0xF0, 0x7D, 0x33, 0x44, 0xF7};
	static const unsigned char nack[] = {0xF0, 0x7D, 0x77, 0x44, 0xF7};
	const unsigned char *p = frame + 1;
	int n = length - 1;

	if (length < 1 || frame[0] != 0x7D)
		produce(FEENA, nack, sizeof nack);
	else if (n == 2 && ((p[0] == 17 && p[1] == 17) || (p[0] == 18 && p[1] == 0))) // ping, goodbye
		produce(FEENA, ack, sizeof ack);
	else if (n == 2 && p[0] == 53 && p[1] == 0) // map request: the entries from offset 6 on
	{
		produce(FEENA, ack, sizeof ack);
		for (int i = 0; i < MAP_ENTRIES; i++)
		{
			unsigned char entry[] = {0xF0, 0x7D, 0x55, feenaMemory[6 + 2 * i], feenaMemory[7 + 2 * i], 0xF7};
			produce(FEENA, entry, sizeof entry);
		}
	}
	else if (n == 5 && p[0] == 35 && p[1] == 96) // write two bytes at an offset
	{
		feenaMemory[p[2]] = p[3];
		feenaMemory[p[2] + 1] = p[4];
		produce(FEENA, ack, sizeof ack);
	}
	else
		produce(FEENA, nack, sizeof nack);
}

static void feenaReceive(const unsigned char *bytes, int size)
{
	for (int i = 0; i < size; i++)
	{
		if (bytes[i] == 0xF0)
			feenaFrameLength = 0;
		else if (feenaFrameLength < 0)
			continue;
		else if (bytes[i] == 0xF7)
		{
			feenaAnswer(feenaFrame, feenaFrameLength);
			feenaFrameLength = -1;
		}
		else if (feenaFrameLength < (int)sizeof feenaFrame)
			feenaFrame[feenaFrameLength++] = bytes[i];
	}
}

static void sendToDestination(JNIEnv *env, jbyteArray data, jint size, jlong destination)
{
	int index = endpointIndex(destination, DESTINATION_HANDLE);
	unsigned char *bytes = malloc(size > 0 ? size : 1);
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)bytes);
	pthread_mutex_lock(&lock);
	if (index == FEENA)
		feenaReceive(bytes, size);
	else if (index == LOOPBACK)
		produce(LOOPBACK, bytes, size);
	pthread_mutex_unlock(&lock);
	free(bytes);
}

JNIEXPORT jint JNICALL Java_uk_co_aldazo_midi_MMidiDeviceProvider_nGetNativeCodeVersion(JNIEnv *env, jobject self)
{
	return NATIVE_CODE_VERSION;
}

JNIEXPORT jint JNICALL Java_uk_co_aldazo_midi_MidiSetup_nGetNumberOfSources(JNIEnv *env, jobject self)
{
	return ENDPOINT_COUNT;
}

JNIEXPORT jint JNICALL Java_uk_co_aldazo_midi_MidiSetup_nGetNumberOfDestinations(JNIEnv *env, jobject self)
{
	return ENDPOINT_COUNT;
}

JNIEXPORT jlong JNICALL Java_uk_co_aldazo_midi_MidiSetup_nGetSource(JNIEnv *env, jobject self, jint index)
{
	return index >= 0 && index < ENDPOINT_COUNT ? SOURCE_HANDLE + index : 0;
}

JNIEXPORT jlong JNICALL Java_uk_co_aldazo_midi_MidiSetup_nGetDestination(JNIEnv *env, jobject self, jint index)
{
	return index >= 0 && index < ENDPOINT_COUNT ? DESTINATION_HANDLE + index : 0;
}

JNIEXPORT jstring JNICALL Java_uk_co_aldazo_midi_MidiEndpoint_nGetStringProperty(JNIEnv *env, jobject self, jlong handle, jstring key, jstring defaultValue)
{
	int index = endpointIndex(handle, SOURCE_HANDLE);
	if (index < 0)
		index = endpointIndex(handle, DESTINATION_HANDLE);
	if (index < 0)
		return defaultValue;

	const char *name = (*env)->GetStringUTFChars(env, key, NULL);
	const char *value = NULL;
	if (strcmp(name, "name") == 0)
		value = endpointNames[index];
	else if (strcmp(name, "manufacturer") == 0)
		value = endpointManufacturers[index];
	(*env)->ReleaseStringUTFChars(env, key, name);
	return value ? (*env)->NewStringUTF(env, value) : defaultValue;
}

JNIEXPORT jlong JNICALL Java_uk_co_aldazo_midi_MidiClient_nMIDIClientCreate(JNIEnv *env, jobject self, jstring name)
{
	pthread_mutex_lock(&lock);
	jlong handle = ++clientCount;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT jlong JNICALL Java_uk_co_aldazo_midi_MidiClient_nInputPortCreate(JNIEnv *env, jobject self, jlong client, jstring name, jint id)
{
	return inputPort(id) ? PORT_HANDLE + id : 0;
}

JNIEXPORT jlong JNICALL Java_uk_co_aldazo_midi_MidiClient_nOutputPortCreate(JNIEnv *env, jobject self, jlong client, jstring name, jint id)
{
	pthread_mutex_lock(&lock);
	jlong handle = ++outputPortCount;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_uk_co_aldazo_midi_MidiInputPort_nPortConnectSource(JNIEnv *env, jobject self, jlong port, jlong source)
{
	InputPort *p = inputPort(port - PORT_HANDLE);
	int index = endpointIndex(source, SOURCE_HANDLE);
	if (p && index >= 0)
	{
		pthread_mutex_lock(&lock);
		p->connected[index] = 1;
		pthread_mutex_unlock(&lock);
	}
}

JNIEXPORT void JNICALL Java_uk_co_aldazo_midi_MidiOutputPort_nSendShortMessage(JNIEnv *env, jobject self, jbyteArray data, jint size, jlong port, jlong destination)
{
	sendToDestination(env, data, size, destination);
}

JNIEXPORT void JNICALL Java_uk_co_aldazo_midi_MidiOutputPort_nSendLongMessage(JNIEnv *env, jobject self, jbyteArray data, jint size, jlong port, jlong destination)
{
	sendToDestination(env, data, size, destination);
}

JNIEXPORT jint JNICALL Java_uk_co_aldazo_midi_MMidiTransmitter_nGetMidiCount(JNIEnv *env, jobject self, jint id)
{
	InputPort *p = inputPort(id);
	pthread_mutex_lock(&lock);
	jint count = p ? p->count : 0;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_aldazo_midi_MMidiTransmitter_nGetMidiData(JNIEnv *env, jobject self, jint id)
{
	InputPort *p = inputPort(id);
	pthread_mutex_lock(&lock);
	jint count = p ? p->count : 0;
	jbyteArray data = (*env)->NewByteArray(env, count);
	if (count > 0)
	{
		(*env)->SetByteArrayRegion(env, data, 0, count, (jbyte *)p->data);
		p->count = 0;
	}
	pthread_mutex_unlock(&lock);
	return data;
}
