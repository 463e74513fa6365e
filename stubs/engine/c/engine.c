/* Stand-in for the game engine's native libraries (libbass, libnotgame): empty shared objects, so
   that MainActivity's System.loadLibrary calls succeed. The engine itself is not rebuilt. */
