/*
 * Contract for a chart view: it exposes its computator, renderer and data, takes size-setup and
 * data-change callbacks, animates updates by a scale and accepts a viewport.
 */
package chart.view;

import lecho.lib.hellocharts.model.Viewport;

import lecho.lib.hellocharts.computator.ChartComputator;
import lecho.lib.hellocharts.model.ChartData;
import lecho.lib.hellocharts.renderer.ChartRenderer;

public interface ChartView {

    ChartComputator getChartComputator();

    ChartRenderer getChartRenderer();

    ChartData getChartData();

    void onChartSizeSetup();

    void onChartDataChange();

    void animateDataUpdate(float scale);

    void setCurrentViewport(Viewport viewport);
}
