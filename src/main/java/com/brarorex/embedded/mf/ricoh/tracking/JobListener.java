package com.brarorex.embedded.mf.ricoh.tracking;

interface JobListener {
    /**
     * @param jobType    the type of job being updated
     * @param jobDetails details of the job's current status
     * @return whether the update was handled
     */
    boolean update(JobType jobType, JobDetails jobDetails);
}
