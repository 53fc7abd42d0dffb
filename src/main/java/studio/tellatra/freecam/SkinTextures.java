package studio.tellatra.freecam;

/** Skin textures value and signature shared by the skin hooks and both implementations. */
record SkinTextures(String value, String signature) {}
