package bitstream;

/**
 * What one segment reader gives back: the segment it ended, if any, and whether it ended one.
 */
final class SegmentResult {
  private final DecodedSegment segment;
  private final boolean done;

  SegmentResult(DecodedSegment segment, boolean done) {
    this.segment = segment;
    this.done = done;
  }

  SegmentResult(boolean done) {
    this(null, done);
  }

  DecodedSegment segment() {
    return segment;
  }

  boolean isDone() {
    return done;
  }
}
