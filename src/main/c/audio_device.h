/* The sound card interface the engine drives: one full-duplex 16-bit mono stream. */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

#include <stdint.h>

typedef struct audio_stream audio_stream;

/* Called once per burst on the stream's own thread: in holds the microphone's frames, the
 * callback fills out with the frames to play. */
typedef void (*audio_callback)(const int16_t *in, int16_t *out, int frames, void *user);

/* Opens a stream at rate Hz that calls cb every burst frames; NULL when it cannot. */
audio_stream *audio_device_open(int rate, int burst, audio_callback cb, void *user);
int audio_device_start(audio_stream *s);
void audio_device_stop(audio_stream *s);
void audio_device_close(audio_stream *s);
/* The input plus output latency of the stream, in ms. */
double audio_device_latency_ms(audio_stream *s);

#endif
