package app.shared.core.model;

import app.sticker.model.FloatPoint;

/**
 * One point of the free-hand cut outline (public x, y inherited), so MaskedImageView can read it as a FloatPoint.
 */
public class PathPoint extends FloatPoint {
}
