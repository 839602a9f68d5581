/*
 * libkblinux.so: raw keyboard input for the debug console's line editor (CmdEditorLinux, through
 * JNA). getch returns the next byte of standard input with the terminal out of line mode and
 * echo, or -1 at the end of input; resetCrt gives the terminal its mode back.
 */
#include <termios.h>
#include <unistd.h>

static struct termios saved;
static int raw_on = 0;

int getch(void)
{
	unsigned char c;
	if (!raw_on && tcgetattr(STDIN_FILENO, &saved) == 0) {
		struct termios raw = saved;
		raw.c_lflag &= ~(ICANON | ECHO);
		raw.c_cc[VMIN] = 1;
		raw.c_cc[VTIME] = 0;
		tcsetattr(STDIN_FILENO, TCSANOW, &raw);
		raw_on = 1;
	}
	return read(STDIN_FILENO, &c, 1) == 1 ? c : -1;
}

void resetCrt(void)
{
	if (raw_on) {
		tcsetattr(STDIN_FILENO, TCSANOW, &saved);
		raw_on = 0;
	}
}
