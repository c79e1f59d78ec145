<?xml version="1.0" encoding="UTF-8"?>
<?name Transporter?>
<?description Lagens bokade transporter?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Transporter</xsl:variable>
	<xsl:variable name="landscape" select="true()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/TeamArrivals/TeamArrival[@transportActive = 'true']"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name arrivalDate arrivalTime arrivalTravelCenter arrivalLine arrivalPersons departureDate departureTime departureTravelCenter departureLine departurePersons'"/>
			<xsl:with-param name="widths" select="'3 3 2 1 2 1 1 2 1 2 1 1'"/>
			<xsl:with-param name="heads">Klubb|Lag|Ankomst|Tid|Från|Linje|Personer|Avresa|Tid|Till|Linje|Personer</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
