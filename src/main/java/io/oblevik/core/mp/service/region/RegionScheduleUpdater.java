/*
 * Runs updateSystemVersions on the cron expression from the
 * oblevik.studio.region.updater.task-cron property, logging its start and end.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.common.profiler.annotation.LogExecutionTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class RegionScheduleUpdater {

  private final RegionService regionService;

  @LogExecutionTime
  @Scheduled(cron = "${oblevik.studio.region.updater.task-cron}")
  public void updateSystemVersion() {
    log.info("starting system version update");
    // The finally block writes the end line even when the update throws; the exception still
    // propagates to the scheduler.
    try {
      regionService.updateSystemVersions();
    } finally {
      log.info("system version update ended");
    }
  }
}
