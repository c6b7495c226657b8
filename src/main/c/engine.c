/* The live effect engine. All state shared between the caller's threads and the stream's
 * thread is guarded by one mutex; the device is only stopped or closed outside it, because
 * stopping waits for the stream thread, which takes the mutex in its callback. */
#include "engine.h"
#include "audio_device.h"

#include <math.h>
#include <pthread.h>
#include <stdlib.h>

/* About five seconds at 48 kHz; when the reader falls behind, the oldest samples are dropped. */
#define RECORDING_SAMPLES (1 << 18)

typedef struct {
    audio_stream *stream;   /* the device stream while the effect is on */
    int rate;               /* the stream's rate, fixed while it runs */
    int16_t *line;          /* delay line of line_len samples, used by the stream thread only */
    int line_len;
    int line_pos;
    int16_t recording[RECORDING_SAMPLES];
    int rec_head;           /* oldest sample not read yet */
    int rec_count;
} engine;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static engine *eng;
/* Stream format from AudioManager (16-bit mono); set before create. */
static int sample_rate = 48000;
static int frames_per_burst = 192;
static int delay_ms;
static float gain = 1.0f;
static double latency_ms;

void engine_set_stream_values(int rate, int burst) {
    pthread_mutex_lock(&lock);
    sample_rate = rate;
    frames_per_burst = burst;
    pthread_mutex_unlock(&lock);
}

void engine_set_delay_ms(int ms) {
    pthread_mutex_lock(&lock);
    delay_ms = ms;
    pthread_mutex_unlock(&lock);
}

int engine_get_delay_ms(void) {
    pthread_mutex_lock(&lock);
    int ms = delay_ms;
    pthread_mutex_unlock(&lock);
    return ms;
}

/* Boost level 0..9: gain = 1 + level * 0.5, so 0 leaves the signal as it is and 9 is 5.5 times. */
void engine_set_boost(float level) {
    pthread_mutex_lock(&lock);
    gain = 1.0f + level * 0.5f;
    pthread_mutex_unlock(&lock);
}

double engine_latency_ms(void) {
    pthread_mutex_lock(&lock);
    double ms = latency_ms;
    pthread_mutex_unlock(&lock);
    return ms;
}

/* Runs on the stream thread every burst. */
static void on_burst(const int16_t *in, int16_t *out, int frames, void *user) {
    engine *e = user;

    pthread_mutex_lock(&lock);
    int len = (int) ((long long) delay_ms * e->rate / 1000);
    float g = gain;
    pthread_mutex_unlock(&lock);

    // A new delay starts a new, silent delay line.
    if (len != e->line_len) {
        free(e->line);
        e->line = calloc(len > 0 ? len : 1, sizeof(int16_t));
        e->line_len = len;
        e->line_pos = 0;
    }

    for (int i = 0; i < frames; i++) {
        int16_t x = in[i];
        if (len > 0) {
            // The slot about to be overwritten holds the sample from len frames ago.
            int16_t delayed = e->line[e->line_pos];
            e->line[e->line_pos] = x;
            e->line_pos = (e->line_pos + 1) % len;
            x = delayed;
        }
        float y = x * g;
        out[i] = y > 32767.0f ? 32767 : y < -32768.0f ? -32768 : (int16_t) lrintf(y);
    }

    pthread_mutex_lock(&lock);
    for (int i = 0; i < frames; i++) {
        e->recording[(e->rec_head + e->rec_count) % RECORDING_SAMPLES] = out[i];
        if (e->rec_count < RECORDING_SAMPLES) {
            e->rec_count++;
        } else {
            e->rec_head = (e->rec_head + 1) % RECORDING_SAMPLES;
        }
    }
    pthread_mutex_unlock(&lock);
}

void engine_set_effect_on(int on) {
    pthread_mutex_lock(&lock);
    engine *e = eng;
    audio_stream *s = e ? e->stream : NULL;
    int rate = sample_rate, burst = frames_per_burst;
    if (e && !on) {
        e->stream = NULL;
    }
    pthread_mutex_unlock(&lock);

    if (!e || (on && s) || (!on && !s)) {
        return;
    }
    if (!on) {
        audio_device_stop(s);
        audio_device_close(s);
        return;
    }

    e->rate = rate;
    e->line_len = -1;   // the first burst makes the delay line
    s = audio_device_open(rate, burst, on_burst, e);
    if (!s) {
        return;
    }
    pthread_mutex_lock(&lock);
    e->stream = s;
    latency_ms = audio_device_latency_ms(s);
    pthread_mutex_unlock(&lock);
    audio_device_start(s);
}

int engine_create(void) {
    // A second create starts over with a new engine.
    engine_delete();
    engine *e = calloc(1, sizeof(engine));
    pthread_mutex_lock(&lock);
    eng = e;
    pthread_mutex_unlock(&lock);
    return e != NULL;
}

void engine_delete(void) {
    engine_set_effect_on(0);
    pthread_mutex_lock(&lock);
    engine *e = eng;
    eng = NULL;
    pthread_mutex_unlock(&lock);
    if (e) {
        free(e->line);
        free(e);
    }
}

int engine_read_recording(int16_t *dst, int max) {
    pthread_mutex_lock(&lock);
    engine *e = eng;
    int n = 0;
    if (e) {
        n = e->rec_count < max ? e->rec_count : max;
        for (int i = 0; i < n; i++) {
            dst[i] = e->recording[(e->rec_head + i) % RECORDING_SAMPLES];
        }
        e->rec_head = (e->rec_head + n) % RECORDING_SAMPLES;
        e->rec_count -= n;
    }
    pthread_mutex_unlock(&lock);
    return n;
}
