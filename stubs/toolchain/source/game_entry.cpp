// Stand-in for the packaged toolchain's entry of the game library: the runtime looks it up to
// learn that the library loaded.
extern "C" int badman_game_entry() { return 0; }
