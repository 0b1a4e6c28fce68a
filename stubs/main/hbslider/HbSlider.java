// Stands in for the HbSlider widget library (served by no registry; origin unknown): a slider built
// from its position, its range, its limits and whether it is enabled.
package hbslider;

public class HbSlider {
  private final int position;
  private final float rangeMin, rangeMax, limitMin, limitMax;
  private final boolean enabled;

  private HbSlider(Builder b) {
    position = b.position;
    rangeMin = b.rangeMin;
    rangeMax = b.rangeMax;
    limitMin = b.limitMin;
    limitMax = b.limitMax;
    enabled = b.enabled;
  }

  public int getPosition() { return position; }
  public float getRangeMin() { return rangeMin; }
  public float getRangeMax() { return rangeMax; }
  public float getLimitMin() { return limitMin; }
  public float getLimitMax() { return limitMax; }
  public boolean isEnabled() { return enabled; }

  public static class Builder {
    private int position;
    private float rangeMin, rangeMax = 1f, limitMin, limitMax = 1f;
    private boolean enabled = true;

    public int getPosition() { return position; }
    public Builder setPosition(int position) { this.position = position; return this; }
    public Builder setRangeMin(float min) { rangeMin = min; return this; }
    public Builder setRangeMax(float max) { rangeMax = max; return this; }
    public Builder setLimitMin(float min) { limitMin = min; return this; }
    public Builder setLimitMax(float max) { limitMax = max; return this; }
    public Builder setEnabled(boolean enabled) { this.enabled = enabled; return this; }
    public HbSlider build() { return new HbSlider(this); }
  }
}
