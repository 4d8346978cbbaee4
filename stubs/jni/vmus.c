/*
 * Stand-in for the score engine (library "vmus"), which this project does not hold. It binds only
 * what the app calls: VmusManager.loadOveMusic and VmusSequence.getMusicTones.
 *
 * A score is text, one note a line: "tick pitch length staff" (integers, staff 1 or 2); lines that
 * can't be read are skipped, and .vmus (type 0) and .ove (type 1) files are read alike. The notes
 * are laid out in tick order, left to right in systems, a new system when the width is used and a
 * new page when the height is. Each page is an HTML document holding one SVG of the given size,
 * an ellipse per note, and the rects cursor0 and cursor1 that the viewer moves.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MARGIN 10
#define COLUMN 30 /* width of the notes that start at one tick */
#define SYSTEM 100 /* height of a system of two staves */

typedef struct {
	int tick, pitch, length, staff, index, x, y, page;
} Note;

typedef struct {
	int tick, message, index;
} Event;

typedef struct {
	char *text;
	size_t length, size;
} Text;

/* The steps of the last loaded score, as getMusicTones gives them. */
static Text tones;

static void add(Text *t, const char *format, ...) {
	va_list args;
	va_start(args, format);
	int n = vsnprintf(NULL, 0, format, args);
	va_end(args);
	if (t->length + n + 1 > t->size) {
		t->size = (t->length + n + 1) * 2;
		t->text = realloc(t->text, t->size);
	}
	va_start(args, format);
	vsnprintf(t->text + t->length, n + 1, format, args);
	va_end(args);
	t->length += n;
}

static int by_tick(const void *a, const void *b) {
	const Note *n = a, *m = b;
	return n->tick != m->tick ? n->tick - m->tick : n->index - m->index;
}

/* Ends come before starts at the same tick. */
static int by_event(const void *a, const void *b) {
	const Event *e = a, *f = b;
	if (e->tick != f->tick)
		return e->tick - f->tick;
	return e->message != f->message ? e->message - f->message : e->index - f->index;
}

static int read_notes(char *data, Note **notes) {
	int count = 0, size = 16;
	*notes = malloc(size * sizeof(Note));
	char *rest;
	for (char *line = strtok_r(data, "\n", &rest); line; line = strtok_r(NULL, "\n", &rest)) {
		Note n;
		if (sscanf(line, "%d %d %d %d", &n.tick, &n.pitch, &n.length, &n.staff) != 4
				|| n.tick < 0 || n.pitch < 0 || n.pitch > 127 || n.length <= 0
				|| (n.staff != 1 && n.staff != 2))
			continue;
		if (count == size)
			*notes = realloc(*notes, (size *= 2) * sizeof(Note));
		n.index = count;
		(*notes)[count++] = n;
	}
	qsort(*notes, count, sizeof(Note), by_tick);
	return count;
}

/* How many units fit in a space, at least one. */
static int fit(int space, int unit) {
	return space >= unit ? space / unit : 1;
}

/* Places the notes and returns the number of pages. */
static int lay_out(Note *notes, int count, int width, int height) {
	int columns = fit(width - 2 * MARGIN, COLUMN), systems = fit(height - MARGIN, SYSTEM);
	int column = -1, system = 0, page = 0;
	for (int i = 0; i < count; i++) {
		if (i == 0 || notes[i].tick != notes[i - 1].tick) {
			if (++column == columns) {
				column = 0;
				if (++system == systems) {
					system = 0;
					page++;
				}
			}
		}
		int top = MARGIN + system * SYSTEM + (notes[i].staff == 1 ? 20 : 60);
		notes[i].x = MARGIN + column * COLUMN + COLUMN / 2;
		notes[i].y = top + 2 * (11 - notes[i].pitch % 12);
		notes[i].page = page;
	}
	return page + 1;
}

static jstring page_html(JNIEnv *env, const Note *notes, int count, int page, int width, int height) {
	Text html = {0};
	add(&html, "<html><body style=\"margin:0\"><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\">", width, height);
	for (int system = 0; system < fit(height - MARGIN, SYSTEM); system++)
		for (int staff = 0; staff < 2; staff++) {
			int y = MARGIN + system * SYSTEM + staff * 40 + 31;
			add(&html, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"black\"/>", MARGIN, y, width - MARGIN, y);
		}
	for (int i = 0; i < count; i++)
		if (notes[i].page == page)
			add(&html, "<ellipse cx=\"%d\" cy=\"%d\" rx=\"6\" ry=\"4\"/>", notes[i].x, notes[i].y);
	add(&html, "<rect id=\"cursor0\" x=\"0\" y=\"0\" width=\"0\" height=\"0\"/><rect id=\"cursor1\" x=\"0\" y=\"0\" width=\"0\" height=\"0\"/></svg></body></html>");
	jstring s = (*env)->NewStringUTF(env, html.text);
	free(html.text);
	return s;
}

/* "tick;tone;tone…" for each tick at which notes start or end, joined by '|'. */
static void make_tones(const Note *notes, int count) {
	Event *events = malloc((2 * count + 1) * sizeof(Event));
	for (int i = 0; i < count; i++) {
		events[2 * i] = (Event) {notes[i].tick, 144, i};
		events[2 * i + 1] = (Event) {notes[i].tick + notes[i].length, 128, i};
	}
	qsort(events, 2 * count, sizeof(Event), by_event);
	tones.length = 0;
	if (count == 0)
		add(&tones, "0");
	for (int i = 0; i < 2 * count; i++) {
		const Note *n = &notes[events[i].index];
		if (i == 0 || events[i].tick != events[i - 1].tick)
			add(&tones, "%s%d", i == 0 ? "" : "|", events[i].tick);
		add(&tones, ";%d,0,%d,%d,%d,%d,%d,%d,%d,%d,%d", events[i].message, n->pitch,
				events[i].message == 144 ? 100 : 0, n->tick / 1920, n->length, n->index,
				n->staff, n->x, n->y, n->page);
	}
	free(events);
}

JNIEXPORT jobjectArray JNICALL Java_com_landevia_verymusik_VmusManager_loadOveMusic(JNIEnv *env, jclass cls,
		jbyteArray file_data, jbyteArray text_font, jint width, jint height, jint densitydpi, jint type) {
	jsize size = (*env)->GetArrayLength(env, file_data);
	char *data = malloc(size + 1);
	(*env)->GetByteArrayRegion(env, file_data, 0, size, (jbyte *) data);
	data[size] = 0;
	Note *notes;
	int count = read_notes(data, &notes);
	free(data);
	int pages = lay_out(notes, count, width, height);
	make_tones(notes, count);
	jobjectArray result = (*env)->NewObjectArray(env, pages, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int p = 0; p < pages; p++) {
		jstring html = page_html(env, notes, count, p, width, height);
		(*env)->SetObjectArrayElement(env, result, p, html);
		(*env)->DeleteLocalRef(env, html);
	}
	free(notes);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_landevia_verymusik_VmusSequence_getMusicTones(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, tones.text ? tones.text : "0");
}
