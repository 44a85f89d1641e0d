package nl.elviren.birdcourier;

record BirdCourierPlugin$2Node(BirdCourierPlugin.GridPos p, double g, double f) {
}
