/* Stand-in for the sound card: a full-duplex 16-bit mono stream ticking once per burst in real time, reading the microphone from the raw PCM file $DAF_MIC_PCM and appending what is played to $DAF_SPEAKER_PCM. */
#define _POSIX_C_SOURCE 200809L

#include "audio_device.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct audio_stream {
    int rate;
    int burst;
    audio_callback cb;
    void *user;
    FILE *mic;          // NULL gives silence
    FILE *speaker;      // NULL drops what is played
    int16_t *in;
    int16_t *out;
    pthread_t thread;
    volatile int running;
};

// Both files are named by the environment at each open; the microphone is read from its start.
audio_stream *audio_device_open(int rate, int burst, audio_callback cb, void *user) {
    audio_stream *s = calloc(1, sizeof(audio_stream));
    const char *mic = getenv("DAF_MIC_PCM");
    const char *speaker = getenv("DAF_SPEAKER_PCM");
    s->rate = rate;
    s->burst = burst;
    s->cb = cb;
    s->user = user;
    s->mic = mic ? fopen(mic, "rb") : NULL;
    s->speaker = speaker ? fopen(speaker, "ab") : NULL;
    s->in = calloc(burst, sizeof(int16_t));
    s->out = calloc(burst, sizeof(int16_t));
    return s;
}

// One tick per burst on an absolute deadline, so the stream keeps real time.
static void *run(void *arg) {
    audio_stream *s = arg;
    long period = (long) ((long long) s->burst * 1000000000 / s->rate);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (s->running) {
        size_t got = s->mic ? fread(s->in, sizeof(int16_t), s->burst, s->mic) : 0;
        memset(s->in + got, 0, (s->burst - got) * sizeof(int16_t));
        s->cb(s->in, s->out, s->burst, s->user);
        if (s->speaker) {
            fwrite(s->out, sizeof(int16_t), s->burst, s->speaker);
            fflush(s->speaker);
        }
        next.tv_nsec += period;
        while (next.tv_nsec >= 1000000000) {
            next.tv_nsec -= 1000000000;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    return NULL;
}

int audio_device_start(audio_stream *s) {
    s->running = 1;
    return pthread_create(&s->thread, NULL, run, s);
}

void audio_device_stop(audio_stream *s) {
    s->running = 0;
    pthread_join(s->thread, NULL);
}

void audio_device_close(audio_stream *s) {
    if (s->mic) {
        fclose(s->mic);
    }
    if (s->speaker) {
        fclose(s->speaker);
    }
    free(s->in);
    free(s->out);
    free(s);
}

// It buffers one burst in and one burst out.
double audio_device_latency_ms(audio_stream *s) {
    return 2.0 * s->burst * 1000.0 / s->rate;
}
