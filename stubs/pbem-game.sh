#!/bin/sh
# Stand-in for a play-by-e-mail game program, not a real game. Register it as an installed
# program; when the tool launches a game it appends the folder it was started in and the
# arguments it got (the turn file's name) to launches.log beside this script.
echo "$(pwd) $*" >> "$(dirname "$0")/launches.log"
