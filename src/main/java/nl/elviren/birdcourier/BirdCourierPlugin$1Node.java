package nl.elviren.birdcourier;

record BirdCourierPlugin$1Node(BirdCourierPlugin.GridPos p, double g, double f) {
}
